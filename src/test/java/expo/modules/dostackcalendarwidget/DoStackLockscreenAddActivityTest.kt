package expo.modules.dostackcalendarwidget

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import expo.modules.dostackcalendarwidget.TestHost.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class DoStackLockscreenAddActivityTest {
  private val keyguard get() = shadowOf(app.getSystemService(KeyguardManager::class.java))

  /**
   * Registers MainActivity as a launcher entry in the shadow package manager, because the launch
   * assertions expect the forwarded intent to name exactly this component.
   */
  @Before fun launcher() {
    val main = ComponentName(app.packageName, "${app.packageName}.MainActivity")
    shadowOf(app.packageManager).apply {
      addActivityIfNotPresent(main)
      addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
  }

  private val started = mutableListOf<ActivityController<DoStackLockscreenAddActivity>>()

  @After fun destroy() = started.forEach { it.destroy() }

  /**
   * Runs the whole lifecycle and records the controller for cleanup. It then drains the main
   * looper so any work posted during startup has run before the caller asserts.
   */
  private fun start() = Robolectric.buildActivity(DoStackLockscreenAddActivity::class.java).setup().also {
    started += it
    shadowOf(Looper.getMainLooper()).idle()
  }.get()

  private fun assertOpenedQuickAdd(activity: DoStackLockscreenAddActivity) {
    val next = shadowOf(activity).nextStartedActivity
    assertEquals("dostack://quick-add?type=todo", next.dataString)
    assertEquals(Intent.ACTION_VIEW, next.action)
    assertEquals("${app.packageName}.MainActivity", next.component?.className)
    assertTrue(activity.isFinishing)
  }

  @Test fun unlockedOpensQuickAdd() {
    val activity = start()
    assertTrue(DoStackLockscreenAddActivity.isActive())
    assertOpenedQuickAdd(activity)
  }

  @Test fun lockedAsksToDismissKeyguard() {
    // While locked, nothing may be launched and the activity must stay open. Unlocking afterwards
    // is expected to complete the pending request, so the same quick-add assertions then pass.
    keyguard.setKeyguardLocked(true)
    val activity = start()
    assertNull(shadowOf(activity).nextStartedActivity)
    assertFalse(activity.isFinishing)
    keyguard.setKeyguardLocked(false)
    assertOpenedQuickAdd(activity)

    // Setting the lock state again while a dismiss request is pending settles that request.
    // Staying locked is expected to end as a cancel, so this second activity finishes with no
    // launch.
    keyguard.setKeyguardLocked(true)
    val cancelled = start()
    keyguard.setKeyguardLocked(true)
    assertTrue(cancelled.isFinishing)
    assertNull(shadowOf(cancelled).nextStartedActivity)
  }
}

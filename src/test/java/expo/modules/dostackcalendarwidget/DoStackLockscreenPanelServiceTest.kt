/*
 * Robolectric tests for the lockscreen panel accessibility service. A shared connect step seeds
 * the enabled and collapsed preferences and stores a home snapshot with one actionable lockscreen
 * row and one schedule. It then locks the keyguard, marks the screen interactive, creates the
 * service and calls its private onServiceConnected. The panel must stay hidden, with reason
 * waiting_screen_cycle, until a screen-off and screen-on broadcast pair arrives. Visibility is
 * checked through both the static isVisible flag and the visible preference, and hidden states are
 * checked through hiddenReason. Panel content is read from the private panel field and located by
 * content description.
 */
package expo.modules.dostackcalendarwidget

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import expo.modules.dostackcalendarwidget.TestHost.app
import expo.modules.dostackcalendarwidget.TestHost.texts
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class DoStackLockscreenPanelServiceTest {
  /**
   * Preferences shared with the service. The tests write enabled and collapsed here, and read
   * visible, hiddenReason and lastShownAt back.
   */
  private val prefs get() = app.getSharedPreferences("dostack_lockscreen_panel", Context.MODE_PRIVATE)
  private val keyguard get() = shadowOf(app.getSystemService(KeyguardManager::class.java))
  private lateinit var controller: ServiceController<DoStackLockscreenPanelService>
  private val service get() = controller.get()

  @After fun disconnect() {
    controller.destroy()
  }

  /**
   * Advances the main looper clock by 200 ms instead of only draining it, so posts delayed within
   * that window also run.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

  /**
   * Reads the service's private panel field by reflection. The cast to a nullable View lets
   * callers handle the case where no view is stored.
   */
  private fun panel(): View? = DoStackLockscreenPanelService::class.java.getDeclaredField("panel")
    .apply { isAccessible = true }.get(service) as View?

  private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))

  /**
   * collapsed selects which form the panel draws first: the single mini label when true, the full
   * row list when false.
   */
  private fun connect(collapsed: Boolean = false) {
    prefs.edit().putBoolean("enabled", true).putBoolean("collapsed", collapsed).commit()
    val row = JSONObject().put("id", "r1").put("title", "写周报").put("actionable", true)
      .put("action", "complete-lockscreen-task").put("depth", 0)
    val schedule = JSONObject().put("title", "站会").put("startTime", "09:00").put("endTime", "09:15")
    TestHost.storeHome(TestHost.home("lockscreen" to JSONObject()
      .put("groups", JSONArray().put(JSONObject().put("title", "今天").put("rows", JSONArray().put(row))))
      .put("schedules", JSONArray().put(schedule))))
    keyguard.setKeyguardLocked(true)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
    controller = Robolectric.buildService(DoStackLockscreenPanelService::class.java).create()
    // onServiceConnected is not public, so it is invoked by reflection to run the setup the system
    // would trigger on binding.
    DoStackLockscreenPanelService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
      .invoke(service)
    idle()
    // Even with the keyguard locked and the screen interactive, a freshly connected service must
    // not show until it has seen a screen cycle.
    assertHidden("waiting_screen_cycle")
    screenCycle()
  }

  private fun screenCycle() {
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    idle()
  }

  /**
   * Confirms that both visibility signals agree before collecting texts, so callers only ever read
   * text from a panel that is shown.
   */
  private fun shown(): List<String> {
    assertTrue(DoStackLockscreenPanelService.isVisible())
    assertTrue(prefs.getBoolean("visible", false))
    return texts(panel()!!)
  }

  private fun assertHidden(reason: String) {
    assertFalse(DoStackLockscreenPanelService.isVisible())
    assertFalse(prefs.getBoolean("visible", false))
    assertEquals(reason, prefs.getString("hiddenReason", null))
  }

  @Test fun expandedPanelShowsRowsAndCompleteQueuesAction() {
    connect()
    val texts = shown()
    assertTrue(texts.containsAll(listOf("写周报", "站会", "09:00\n09:15", "待办已完成 0/1 · 日程 1")))
    assertTrue(windows().views.contains(panel()))
    assertTrue(prefs.getLong("lastShownAt", 0) > 0)
    assertTrue(findByDescription(panel()!!, "完成：写周报")!!.performClick())
    idle()
    // The complete button goes through the home widget action store. The first queued entry
    // carries the row's action, the row id r1 and the snapshot's account scope, and the panel then
    // shows a pending label.
    val queued = JSONArray(DoStackHomeWidgetActionStore.readJson(app)).getJSONObject(0)
    assertEquals(listOf("complete-lockscreen-task", "r1", "account:test"),
      listOf(queued.getString("type"), queued.getString("itemId"), queued.getString("scopeId")))
    assertTrue("处理中…" in shown())
  }

  @Test fun miniLabelAndExpandToggle() {
    connect(collapsed = true)
    assertEquals(listOf("待办 1 · 日程 1  ›"), shown())
    findByDescription(panel()!!, "待办1项未完成，日程1项。点击展开，拖动调整标签位置")!!.performClick()
    idle()
    assertFalse(prefs.getBoolean("collapsed", true))
    assertTrue("写周报" in shown())
    findByDescription(panel()!!, "缩小锁屏待办")!!.performClick()
    idle()
    assertEquals(listOf("待办 1 · 日程 1  ›"), shown())
  }

  @Test fun hidesOnUnlockScreenOffAndAuthentication() {
    connect()
    shown()
    // A window-state event from the systemui bouncer view counts as authentication. It hides the
    // panel and removes its window from the window manager.
    service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
      packageName = "com.android.systemui"; className = "com.android.systemui.bouncer.ui.BouncerView"
    })
    idle()
    assertHidden("authentication")
    assertTrue(windows().views.isEmpty())
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    idle()
    assertHidden("screen_off")
    // Screen-on alone brings the panel back here, because the screen-off that completes the cycle
    // was just received.
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    idle()
    shown()
    // Unlock is detected in two ways: an accessibility event of any type arriving after the
    // keyguard opens, or the user-present broadcast. Both record the reason unlocked.
    keyguard.setKeyguardLocked(false)
    service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED))
    idle()
    assertHidden("unlocked")
    keyguard.setKeyguardLocked(true)
    screenCycle()
    shown()
    app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
    idle()
    assertHidden("unlocked")
  }

  @Test fun addButtonOpensAddPageAndPanelHidesWhileItIsOpen() {
    connect()
    assertTrue(findByDescription(panel()!!, "新增待办")!!.performClick())
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(DoStackLockscreenAddActivity::class.java.name, intent.component?.className)
    // The add page is started from a service context, so the intent must carry the new-task flag.
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    val page = Robolectric.buildActivity(DoStackLockscreenAddActivity::class.java, intent).setup()
    // A window change naming the add activity in this package hides the panel with reason adding.
    // Destroying the page afterwards brings the panel back.
    service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
      packageName = app.packageName; className = DoStackLockscreenAddActivity::class.java.name
    })
    idle()
    assertHidden("adding")
    page.destroy()
    idle()
    assertTrue("写周报" in shown())
  }

  /**
   * Matches views by content description rather than by visible text, and returns the first match
   * or null.
   */
  private fun findByDescription(view: View, description: String): View? {
    val found = ArrayList<View>()
    view.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    return found.firstOrNull()
  }
}

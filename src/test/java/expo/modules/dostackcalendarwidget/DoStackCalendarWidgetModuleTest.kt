/*
 * Drives DoStackCalendarWidgetModule through TestHost's call helper under Robolectric. It checks
 * the module's effects on the lockscreen panel preferences, the home and calendar snapshot stores,
 * pending widget actions and placed widgets. Lockscreen tests read the module's status map. The
 * panel connection is simulated by calling onServiceConnected directly, and the accessibility
 * grant is set on the shadow AccessibilityManager. Store tests write snapshots, call the module,
 * then read the stores or rendered widget text. The last test shows that without an Android
 * context every function returns an empty or false result and changes nothing.
 */
package expo.modules.dostackcalendarwidget

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import expo.modules.kotlin.AppContext
import expo.modules.dostackcalendarwidget.TestHost.app
import expo.modules.dostackcalendarwidget.TestHost.home
import expo.modules.dostackcalendarwidget.TestHost.items
import expo.modules.dostackcalendarwidget.TestHost.place
import expo.modules.dostackcalendarwidget.TestHost.texts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class DoStackCalendarWidgetModuleTest {
  private val module = TestHost.module(DoStackCalendarWidgetModule())
  /**
   * Panel settings live in this preference file, which the module's status map reflects.
   */
  private val prefs get() = app.getSharedPreferences("dostack_lockscreen_panel", Context.MODE_PRIVATE)
  private var service: ServiceController<DoStackLockscreenPanelService>? = null

  /**
   * Destroys any panel service a test connected.
   */
  @After fun disconnect() { service?.destroy() }

  /**
   * onServiceConnected is protected on AccessibilityService, so it is called reflectively on the
   * created service to mark the panel connected.
   */
  private fun connectPanel() {
    service = Robolectric.buildService(DoStackLockscreenPanelService::class.java).create().also {
      DoStackLockscreenPanelService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
        .invoke(it.get())
    }
  }

  private fun status() = module.call("getLockscreenPanelStatus") as Map<*, *>

  private fun todo(title: String, id: String = "t1") =
    home("todo" to items(JSONObject().put("id", id).put("title", title).put("actionable", true).put("action", "complete-task")))

  private fun day(title: String) =
    TestHost.calendar("todayDay" to 5, "todayEvents" to JSONArray().put(JSONObject().put("title", title).put("time", "09:00")))

  private fun lockscreen(title: String) = JSONObject().put("groups", JSONArray().put(JSONObject().put("title", title)))

  @Test fun statusReportsPreferencesGrantAndConnection() {
    // With no connected service, the panel reports disabled, ungranted and hidden as disconnected.
    // Once the service is enabled and connected, stored preferences, including hiddenReason, are
    // reported as stored.
    assertEquals(false, status()["enabled"])
    assertEquals(false, status()["granted"])
    assertEquals("disconnected", status()["hiddenReason"])
    prefs.edit().putBoolean("enabled", true).putString("style", "transparent").putString("hiddenReason", "screen_off").commit()
    val info = AccessibilityServiceInfo().apply { setComponentName(ComponentName(app, DoStackLockscreenPanelService::class.java)) }
    shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
    connectPanel()
    val s = status()
    assertEquals(listOf(true, true, true, true, "transparent"), listOf(s["supported"], s["enabled"], s["granted"], s["connected"], s["style"]))
    assertEquals("screen_off", s["hiddenReason"])
  }

  @Test fun setPanelStoresStyleAndDisablingDropsConfirmation() {
    assertEquals(true, module.call("setLockscreenPanel", true, "transparent"))
    assertEquals(listOf(true, "transparent"), listOf(status()["enabled"], status()["style"]))
    prefs.edit().putLong("userConfirmedAt", 5L).commit()
    // An unknown style is refused before any write, so enabled and userConfirmedAt keep their
    // values. A valid disable then removes the confirmation.
    assertThrows(IllegalArgumentException::class.java) { module.call("setLockscreenPanel", false, "neon") }
    assertEquals(listOf(true, 5L), listOf(status()["enabled"], status()["userConfirmedAt"]))
    assertEquals(true, module.call("setLockscreenPanel", false, "glass"))
    assertFalse(prefs.contains("userConfirmedAt"))
    assertEquals(listOf(false, "glass"), listOf(status()["enabled"], status()["style"]))
  }

  @Test fun confirmationNeedsConnectedEnabledPanelShownSinceThen() {
    val shownAt = System.currentTimeMillis() - 1_000
    prefs.edit().putBoolean("enabled", true).putLong("lastShownAt", shownAt).commit()
    // Confirmation fails while the service is disconnected.
    assertEquals(false, module.call("confirmLockscreenPanelDisplay", true, shownAt.toDouble()))
    connectPanel()
    // A claimed time after lastShownAt, NaN, or a time in the future is refused.
    assertEquals(false, module.call("confirmLockscreenPanelDisplay", true, shownAt + 1.0))
    assertEquals(false, module.call("confirmLockscreenPanelDisplay", true, Double.NaN))
    assertEquals(false, module.call("confirmLockscreenPanelDisplay", true, System.currentTimeMillis() + 60_000.0))
    // A stored panel error blocks confirmation and leaves userConfirmedAt at 0.
    prefs.edit().putString("error", "overlay_unavailable").commit()
    assertEquals(false, module.call("confirmLockscreenPanelDisplay", true, shownAt.toDouble()))
    assertEquals(0L, status()["userConfirmedAt"])
    prefs.edit().putString("error", "").commit()
    // With the error cleared, confirming the exact lastShownAt stores a confirmation time no
    // earlier than it.
    assertEquals(true, module.call("confirmLockscreenPanelDisplay", true, shownAt.toDouble()))
    assertTrue(status()["userConfirmedAt"] as Long >= shownAt)
    // Confirming false on a disabled panel succeeds and removes the stored confirmation.
    prefs.edit().putBoolean("enabled", false).commit()
    assertEquals(true, module.call("confirmLockscreenPanelDisplay", false, 0.0))
    assertFalse(prefs.contains("userConfirmedAt"))
  }

  @Test fun openPermissionStartsAccessibilitySettings() {
    // The module from TestHost has no current activity, so opening settings returns false.
    assertEquals(false, module.call("openLockscreenPanelPermission"))
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val withActivity = DoStackCalendarWidgetModule().apply { appContext = AppContext(app, activity) }
    assertEquals(true, withActivity.call("openLockscreenPanelPermission"))
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
  }

  @Test fun optionsAreClampedAndMissingKeysKept() {
    val category = "类".repeat(100)
    // fontSize is clamped into 14 to 22, category is cut to 80 characters and an unknown textColor
    // becomes light. Keys left out of a later call keep their stored values.
    assertEquals(true, module.call("setLockscreenPanelOptions",
      JSONObject().put("showCompleted", false).put("category", category).put("fontSize", 30).put("textColor", "blue").toString()))
    val first = status()
    assertEquals(listOf(false, true, category.take(80), 22, "light"),
      listOf(first["showCompleted"], first["showOverdue"], first["category"], first["fontSize"], first["textColor"]))
    module.call("setLockscreenPanelOptions", """{"fontSize":10,"textColor":"dark","showOverdue":false}""")
    val second = status()
    assertEquals(listOf(false, false, 14, "dark"), listOf(second["showCompleted"], second["showOverdue"], second["fontSize"], second["textColor"]))
    // Malformed JSON throws without changing the stored options.
    assertThrows(Exception::class.java) { module.call("setLockscreenPanelOptions", "{fontSize") }
    assertEquals(14, status()["fontSize"])
  }

  @Test fun lockscreenSnapshotReplacedOnlyInScopeAndCleared() {
    TestHost.storeHome(home("lockscreen" to lockscreen("旧")))
    // An update from another scope is refused, while the matching scope replaces the lockscreen
    // part of the home snapshot.
    assertEquals(false, module.call("updateLockscreenSnapshot", "account:other", lockscreen("别人").toString()))
    assertEquals(true, module.call("updateLockscreenSnapshot", "account:test", lockscreen("新").toString()))
    val stored = JSONObject(module.call("readHomeSnapshot") as String)
    assertEquals("新", stored.getJSONObject("lockscreen").getJSONArray("groups").getJSONObject(0).getString("title"))
    // After clearing, updates are refused even from the matching scope, so the snapshot stays
    // without lockscreen.
    assertEquals(true, module.call("clearLockscreenPanelSnapshot"))
    assertFalse(JSONObject(module.call("readHomeSnapshot") as String).has("lockscreen"))
    assertEquals(false, module.call("updateLockscreenSnapshot", "account:test", lockscreen("回来").toString()))
    assertFalse(JSONObject(module.call("readHomeSnapshot") as String).has("lockscreen"))
  }

  @Test fun commitSwapsOnlyThePairJustRead() {
    val widget = place(DoStackTodoWidgetProvider::class.java)
    TestHost.storeHome(todo("旧待办"))
    TestHost.storeCalendar(day("旧日程"))
    fun input() = JSONObject(module.call("readWidgetRefreshInput") as String)
    // Passes back the home and calendar JSON just read, plus their replacements. Both are applied
    // only if the stores still hold what was read.
    fun commit(read: JSONObject, title: String) = module.call("commitWidgetRefresh",
      read.getString("homeJson"), read.getString("calendarJson"), todo(title).toString(), day(title).toString())
    assertEquals(true, commit(input(), "新待办"))
    assertTrue("新待办" in texts(widget))
    assertEquals("新待办", CalendarWidgetStore.read(app).getJSONArray("todayEvents").getJSONObject(0).getString("title"))
    // Home is changed after the read, so this commit fails. The next read includes that home
    // write, so only the calendar differs, and that commit fails too.
    val stale = input()
    TestHost.storeHome(todo("别处写入"))
    assertEquals(false, commit(stale, "丢失"))
    val staleCalendar = input()
    TestHost.storeCalendar(day("别处日程"))
    assertEquals(false, commit(staleCalendar, "丢失"))
    // Neither failed commit overwrote the stores, and writing a store directly does not redraw the
    // widget.
    assertEquals("别处写入", HomeWidgetStore.read(app).value.getJSONObject("todo").getJSONArray("items").getJSONObject(0).getString("title"))
    assertEquals("别处日程", CalendarWidgetStore.read(app).getJSONArray("todayEvents").getJSONObject(0).getString("title"))
    assertFalse("别处写入" in texts(widget))
  }

  @Test fun updateSnapshotRedrawsCalendarWidget() {
    val widget = place(DoStackCalendarDayWidgetProvider::class.java)
    assertTrue("打开 DoStack 初始化" in texts(widget))
    // updateSnapshot stores the calendar and redraws the placed day widget.
    assertEquals(true, module.call("updateSnapshot", day("牙医").toString()))
    assertTrue("牙医" in texts(widget))
  }

  @Test fun updateHomeSnapshotRedrawsAndReadsBack() {
    val widget = place(DoStackTodoWidgetProvider::class.java)
    val snapshot = todo("买牛奶")
    assertEquals(true, module.call("updateHomeSnapshot", snapshot.toString()))
    assertTrue("买牛奶" in texts(widget))
    // The stored home snapshot reads back as the exact string written.
    assertEquals(snapshot.toString(), module.call("readHomeSnapshot"))
  }

  @Test fun pendingActionsReadAndAcknowledged() {
    TestHost.storeHome(todo("买牛奶"))
    val widget = place(DoStackTodoWidgetProvider::class.java)
    app.sendBroadcast(Intent(app, DoStackHomeWidgetActionReceiver::class.java)
      .setAction(DoStackHomeWidgetActionReceiver.ACTION_EXECUTE).putExtra("type", "complete-task")
      .putExtra("scopeId", "account:test").putExtra("itemId", "t1").putExtra("date", TestHost.today()))
    shadowOf(Looper.getMainLooper()).idle()
    val pending = JSONArray(module.call("readPendingHomeActions") as String)
    assertEquals(1, pending.length())
    assertEquals("t1", pending.getJSONObject(0).getString("itemId"))
    // While the action is pending, the widget shows the processing text.
    assertTrue("处理中…" in texts(widget))
    // An unparsable acknowledgement returns false and keeps the queue. Acknowledging the action's
    // id empties the queue and removes the processing text.
    assertEquals(false, module.call("acknowledgeHomeActions", "not json"))
    assertEquals(1, JSONArray(module.call("readPendingHomeActions") as String).length())
    assertEquals(true, module.call("acknowledgeHomeActions", JSONArray().put(pending.getJSONObject(0).getString("id")).toString()))
    assertEquals("[]", module.call("readPendingHomeActions"))
    assertFalse("处理中…" in texts(widget))
  }

  @Test fun refreshRedrawsPlacedWidgetsFromStores() {
    val todoWidget = place(DoStackTodoWidgetProvider::class.java)
    val dayWidget = place(DoStackCalendarDayWidgetProvider::class.java)
    TestHost.storeHome(todo("买牛奶"))
    TestHost.storeCalendar(day("牙医"))
    // Writing the stores directly does not redraw, and refresh redraws every placed widget from
    // the stores.
    assertFalse("买牛奶" in texts(todoWidget))
    assertEquals(true, module.call("refresh"))
    assertTrue("买牛奶" in texts(todoWidget))
    assertTrue("牙医" in texts(dayWidget))
  }

  @Test fun withoutReactContextFunctionsDoNothing() {
    TestHost.storeHome(todo("买牛奶"))
    // The AppContext here has no Android context. Status reports only that the panel is
    // unsupported, reads return empty JSON, and all 11 other calls return false without touching
    // the preferences or the home store.
    val bare = DoStackCalendarWidgetModule().apply { appContext = AppContext() }
    assertEquals(mapOf("supported" to false), bare.call("getLockscreenPanelStatus"))
    assertEquals("{}", bare.call("readHomeSnapshot"))
    assertEquals("{}", bare.call("readWidgetRefreshInput"))
    assertEquals("[]", bare.call("readPendingHomeActions"))
    val results = listOf(
      bare.call("setLockscreenPanel", true, "glass"), bare.call("confirmLockscreenPanelDisplay", false, 0.0),
      bare.call("openLockscreenPanelPermission"), bare.call("setLockscreenPanelOptions", "{}"),
      bare.call("updateLockscreenSnapshot", "account:test", "{}"), bare.call("clearLockscreenPanelSnapshot"),
      bare.call("commitWidgetRefresh", "{}", "{}", "{}", "{}"), bare.call("updateSnapshot", "{}"),
      bare.call("updateHomeSnapshot", "{}"), bare.call("acknowledgeHomeActions", "[]"), bare.call("refresh"),
    )
    assertEquals(List(11) { false }, results)
    assertFalse(prefs.contains("enabled"))
    assertTrue("买牛奶" in HomeWidgetStore.readJson(app))
  }
}

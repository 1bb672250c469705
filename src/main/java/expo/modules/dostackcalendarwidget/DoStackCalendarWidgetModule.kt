/*
 * Exposes a native Expo module through which the JavaScript side controls a lockscreen panel
 * accessibility service and feeds JSON snapshots to the home and calendar widgets. Panel settings
 * are kept in the "dostack_lockscreen_panel" SharedPreferences file, and live panel state comes
 * from static queries on DoStackLockscreenPanelService. Widget data passes through HomeWidgetStore
 * and CalendarWidgetStore, and successful writes are followed by widget redraws and a semantic
 * refresh schedule. readWidgetRefreshInput and commitWidgetRefresh form a
 * read-then-compare-and-swap pair guarded by WidgetRefreshCommit.lock.
 */
package expo.modules.dostackcalendarwidget

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class DoStackCalendarWidgetModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DoStackCalendarWidget")

    // Without a React context, only supported=false is returned. Otherwise stored preferences are
    // merged with the live service state, and hiddenReason becomes "disconnected" whenever the
    // service is not connected, overriding any stored reason.
    AsyncFunction("getLockscreenPanelStatus") {
      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        mapOf("supported" to false)
      } else {
        val preferences = context.getSharedPreferences("dostack_lockscreen_panel", Context.MODE_PRIVATE)
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val component = ComponentName(context, DoStackLockscreenPanelService::class.java)
        // Each enabled service id is parsed back into a ComponentName and compared with this app's
        // panel service, so the panel counts as granted only when that exact component is enabled.
        val granted =
          manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { ComponentName.unflattenFromString(it.id) == component }
        mapOf(
          "supported" to true,
          "enabled" to preferences.getBoolean("enabled", false),
          "granted" to granted,
          "connected" to DoStackLockscreenPanelService.isConnected(),
          "visible" to DoStackLockscreenPanelService.isVisible(),
          "collapsed" to preferences.getBoolean("collapsed", false),
          "hiddenReason" to
            if (DoStackLockscreenPanelService.isConnected()) preferences.getString("hiddenReason", "")
            else "disconnected",
          "lastShownAt" to preferences.getLong("lastShownAt", 0L),
          "userConfirmedAt" to preferences.getLong("userConfirmedAt", 0L),
          "style" to preferences.getString("style", "glass"),
          "error" to preferences.getString("error", ""),
          "showCompleted" to preferences.getBoolean("showCompleted", true),
          "showOverdue" to preferences.getBoolean("showOverdue", true),
          "category" to preferences.getString("category", ""),
          "fontSize" to preferences.getInt("fontSize", 16),
          "textColor" to preferences.getString("textColor", "light"),
        )
      }
    }

    AsyncFunction("setLockscreenPanel") { enabled: Boolean, style: String ->
      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        false
      } else {
        // Any other style throws before the editor is created, so an invalid call leaves the
        // stored preferences unchanged.
        require(style == "glass" || style == "transparent")
        val editor = context.getSharedPreferences("dostack_lockscreen_panel", Context.MODE_PRIVATE)
          .edit()
          .putBoolean("enabled", enabled)
          .putString("style", style)
        // Turning the panel off drops the earlier user confirmation, so after re-enabling,
        // confirmLockscreenPanelDisplay must succeed again before userConfirmedAt exists.
        if (!enabled) {
          editor.remove("userConfirmedAt")
        }
        // commit writes synchronously, and its success flag becomes the function's result.
        editor.commit()
      }
    }

    AsyncFunction("confirmLockscreenPanelDisplay") { enabled: Boolean, shownAt: Double ->
      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        false
      } else {
        val preferences = context.getSharedPreferences("dostack_lockscreen_panel", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (enabled) {
          // Only confirm a display that the panel actually reported at or after the given time.
          val confirmationIsExact =
            shownAt.isFinite() &&
                shownAt > 0 &&
                shownAt <= now.toDouble() &&
                preferences.getBoolean("enabled", false) &&
                DoStackLockscreenPanelService.isConnected() &&
                (preferences.getString("error", "") ?: "").isEmpty() &&
                preferences.getLong("lastShownAt", 0L) >= shownAt
          // For example, with shownAt=1000, a stored lastShownAt=1200 and now=1500, the check
          // passes. With lastShownAt=900 it fails, and false is returned without touching the
          // preferences. Disabling skips all checks and always clears the confirmation.
          if (!confirmationIsExact) return@AsyncFunction false
        }
        val editor = preferences.edit()
        if (enabled) {
          editor.putLong("userConfirmedAt", now)
        } else {
          editor.remove("userConfirmedAt")
        }
        editor.commit()
      }
    }

    AsyncFunction("openLockscreenPanelPermission") {
      // A foreground activity is needed to start settings. A result of true only means the
      // settings screen was launched, not that access was granted.
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
      true
    }

    // Malformed JSON throws at parsing, and only keys present in the input are written, so absent
    // options keep their stored values.
    AsyncFunction("setLockscreenPanelOptions") { input: String ->
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      val options = JSONObject(input)
      val editor = context.getSharedPreferences("dostack_lockscreen_panel", Context.MODE_PRIVATE).edit()
      for (key in listOf("showCompleted", "showOverdue")) {
        if (options.has(key)) {
          editor.putBoolean(key, options.getBoolean(key))
        }
      }
      if (options.has("category")) {
        editor.putString("category", options.getString("category").take(80))
      }
      if (options.has("fontSize")) {
        // For example, 30 is stored as 22 and 10 is stored as 14.
        editor.putInt("fontSize", options.getInt("fontSize").coerceIn(14, 22))
      }
      if (options.has("textColor")) {
        // Any value other than "dark", including a misspelling, is stored as "light".
        editor.putString("textColor", if (options.getString("textColor") == "dark") "dark" else "light")
      }
      editor.commit()
    }

    AsyncFunction("updateLockscreenSnapshot") { storageScopeId: String, snapshot: String ->
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      val root = HomeWidgetStore.read(context).value
      // The snapshot is dropped when the stored scope differs or when the lockscreen section is
      // absent, for example after clearLockscreenPanelSnapshot. In that case the call returns
      // false until a full home write restores the key.
      if (root.optString("storageScopeId") != storageScopeId || !root.has("lockscreen")) {
        return@AsyncFunction false
      }
      // A malformed snapshot throws here, before anything is written. Unlike the other writers,
      // this path redraws no widgets.
      root.put("lockscreen", JSONObject(snapshot))
      HomeWidgetStore.write(context, root.toString())
      true
    }

    AsyncFunction("clearLockscreenPanelSnapshot") {
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      val root = HomeWidgetStore.read(context).value
      root.remove("lockscreen")
      HomeWidgetStore.write(context, root.toString())
      true
    }

    AsyncFunction("readWidgetRefreshInput") {
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction "{}"
      // Both stores are read under the same lock that commitWidgetRefresh takes, so the pair is
      // consistent. The returned strings are in the exact forms that commitWidgetRefresh later
      // compares against.
      synchronized(WidgetRefreshCommit.lock) {
        JSONObject()
          .put("homeJson", HomeWidgetStore.readJson(context))
          .put("calendarJson", CalendarWidgetStore.read(context).toString())
          .toString()
      }
    }

    AsyncFunction("commitWidgetRefresh") { expectedHome: String, expectedCalendar: String, nextHome: String, nextCalendar: String ->
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      val committed =
        synchronized(WidgetRefreshCommit.lock) {
          val currentHome = HomeWidgetStore.readJson(context)
          val currentCalendar = CalendarWidgetStore.read(context).toString()
          // The comparison is on string forms. If either store changed since the caller's read,
          // nothing is written and false is returned, so the caller must read again and recompute.
          if (currentHome != expectedHome || currentCalendar != expectedCalendar) {
            false
          } else {
            HomeWidgetStore.write(context, nextHome)
            CalendarWidgetStore.write(context, nextCalendar)
            true
          }
        }
      // Redraws and scheduling run outside the lock and only after both writes have succeeded.
      if (committed) {
        DoStackCalendarWidgetProvider.updateAll(context)
        HomeWidgetViews.updateAll(context)
        DoStackWidgetSemanticRefreshScheduler.scheduleSafely(context)
      }
      committed
    }

    AsyncFunction("updateSnapshot") { input: String ->
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      // The calendar store is overwritten with no expected-value check, and only the calendar
      // widget is redrawn.
      CalendarWidgetStore.write(context, input)
      DoStackCalendarWidgetProvider.updateAll(context)
      DoStackWidgetSemanticRefreshScheduler.scheduleSafely(context)
      true
    }

    AsyncFunction("updateHomeSnapshot") { input: String ->
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      // The home store is overwritten unconditionally, and only the home widgets are redrawn.
      HomeWidgetStore.write(context, input)
      HomeWidgetViews.updateAll(context)
      DoStackWidgetSemanticRefreshScheduler.scheduleSafely(context)
      true
    }

    AsyncFunction("readHomeSnapshot") {
      // Returns "{}" when no application context is available.
      appContext.reactContext?.applicationContext?.let(HomeWidgetStore::readJson) ?: "{}"
    }

    AsyncFunction("readPendingHomeActions") {
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction "[]"
      DoStackHomeWidgetActionStore.readJson(context)
    }

    AsyncFunction("acknowledgeHomeActions") { eventIds: String ->
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      val removed = DoStackHomeWidgetActionStore.acknowledge(context, eventIds)
      // Home widgets are redrawn only when the acknowledge call reports that something was
      // removed.
      if (removed) {
        HomeWidgetViews.updateAll(context)
      }
      removed
    }

    AsyncFunction("refresh") {
      // Redraws every widget from the current stored data without changing it.
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      DoStackCalendarWidgetProvider.updateAll(context)
      HomeWidgetViews.updateAll(context)
      DoStackWidgetSemanticRefreshScheduler.scheduleSafely(context)
      true
    }
  }
}

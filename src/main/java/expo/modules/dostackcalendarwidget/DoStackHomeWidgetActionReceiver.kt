/*
 * Accepts widget button broadcasts, checks each requested action against the current widget
 * snapshot, queues it, redraws the widgets and starts a headless JS service to run it. onReceive
 * handles two intents: the public execute action, which flows through snapshot read, extra
 * validation, DoStackHomeWidgetActionStore.enqueue, HomeWidgetViews.updateAll, the refresh alarm
 * and finally DoStackHomeWidgetActionService; and a private refresh action, which the alarm
 * delivers 30 seconds later to redraw the widgets and stamp the time. All validation runs before
 * enqueue, so only actions the snapshot offers as actionable ever reach the queue.
 */
package expo.modules.dostackcalendarwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import com.facebook.react.HeadlessJsTaskService
import org.json.JSONArray
import org.json.JSONObject

/** Validates widget actions, queues them and starts the headless JS executor. */
class DoStackHomeWidgetActionReceiver : BroadcastReceiver() {
    companion object {
        // Public action that widget buttons broadcast to this receiver.
        const val ACTION_EXECUTE = "expo.modules.dostackcalendarwidget.EXECUTE_HOME_WIDGET_ACTION"
        // Delivered by the delayed alarm that refreshes the pending state.
        private const val ACTION_REFRESH_PENDING = "expo.modules.dostackcalendarwidget.REFRESH_PENDING_HOME_WIDGET_ACTION"
        /**
         * Matches the 30-second threshold in DoStackHomeWidgetActionStore.pendingLabels, so the
         * delayed redraw happens around when a still-queued action's label changes.
         */
        private const val PENDING_REFRESH_DELAY_MILLIS = 30_000L

        /**
         * These strings must equal the "action" field of a snapshot entry for a tap to be
         * accepted; the two lockscreen types are checked against the lockscreen snapshot and its
         * groups.
         */
        const val TYPE_COMPLETE_TASK = "complete-task"
        const val TYPE_INCREMENT_HABIT = "increment-habit"
        const val TYPE_COMPLETE_LOCKSCREEN_TASK = "complete-lockscreen-task"
        const val TYPE_REOPEN_LOCKSCREEN_TASK = "reopen-lockscreen-task"
        const val EXTRA_TYPE = "type"
        const val EXTRA_SCOPE_ID = "scopeId"
        const val EXTRA_ITEM_ID = "itemId"
        const val EXTRA_DATE = "date"
        const val EXTRA_ACTION_ID = "actionId"
        private const val MAX_SCOPE_ID_LENGTH = 256
        private const val MAX_ITEM_ID_LENGTH = 512
        /**
         * Checks only the four-two-two digit shape; whether the date is correct is decided by the
         * equality with the snapshot's "today" in matchesSnapshotAction.
         */
        private val DATE_PATTERN = Regex("\\d{4}-\\d{2}-\\d{2}")
        private val ALLOWED_TYPES = setOf(
            TYPE_COMPLETE_TASK,
            TYPE_INCREMENT_HABIT,
            TYPE_COMPLETE_LOCKSCREEN_TASK,
            TYPE_REOPEN_LOCKSCREEN_TASK
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_REFRESH_PENDING) {
            HomeWidgetViews.updateAll(context)
            // Stores the wall-clock time of the delayed redraw under pendingRefreshAt in the
            // lockscreen panel preferences.
            context.getSharedPreferences("dostack_lockscreen_panel", Context.MODE_PRIVATE)
                .edit()
                .putLong("pendingRefreshAt", System.currentTimeMillis())
                .apply()
            return
        }
        if (intent.action != ACTION_EXECUTE) return
        val type = intent.getStringExtra(EXTRA_TYPE).orEmpty()
        // The snapshot source depends on the type, so a lockscreen action is never validated
        // against the home widget data and vice versa.
        val snapshot = if (type in setOf(TYPE_COMPLETE_LOCKSCREEN_TASK, TYPE_REOPEN_LOCKSCREEN_TASK)) {
            HomeWidgetStore.readLockscreen(context)
        } else {
            HomeWidgetStore.read(context)
        }
        // While the snapshot is not ready, taps are dropped silently: nothing is queued, redrawn
        // or started.
        if (!snapshot.isReady) return
        val scopeId = intent.getStringExtra(EXTRA_SCOPE_ID).orEmpty()
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()
        val date = intent.getStringExtra(EXTRA_DATE).orEmpty()
        // Missing extras become empty strings through orEmpty, and each empty value fails its
        // check, so an incomplete intent returns here.
        if (
            type !in ALLOWED_TYPES ||
            !isValidScopeId(scopeId) ||
            itemId.isBlank() ||
            itemId.length > MAX_ITEM_ID_LENGTH ||
            !DATE_PATTERN.matches(date) ||
            !matchesSnapshotAction(snapshot.value, type, scopeId, itemId, date)
        ) {
            return
        }

        // Returns the existing id for a repeated tap on the same item, or null when the queue
        // cannot be written, in which case nothing is redrawn or started.
        val actionId = DoStackHomeWidgetActionStore.enqueue(context, type, scopeId, itemId, date)
            ?: return
        // Render the pending state before waking JS.
        HomeWidgetViews.updateAll(context)
        // Scheduled before the service start, so the widget is redrawn later even if starting the
        // service fails.
        schedulePendingRefresh(context, actionId)
        val service = Intent(context, DoStackHomeWidgetActionService::class.java)
            .putExtra(EXTRA_ACTION_ID, actionId)
        try {
            context.startService(service)
            // Acquired only after startService returns; if it throws, no wake lock is taken and
            // the action waits in the store.
            HeadlessJsTaskService.acquireWakeLockNow(context)
        } catch (_: Exception) {
            // The queued action stays in the store for a later replay.
        }
    }

    private fun schedulePendingRefresh(context: Context, actionId: String) {
        val intent = Intent(context, DoStackHomeWidgetActionReceiver::class.java)
            .setAction(ACTION_REFRESH_PENDING)
            .setData(Uri.parse("dostack://home-widget/pending-refresh/$actionId"))
        val pending = PendingIntent.getBroadcast(
            context,
            actionId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // ELAPSED_REALTIME does not wake the device, so the refresh may run later than 30 seconds
        // if the device is asleep.
        alarmManager.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + PENDING_REFRESH_DELAY_MILLIS,
            pending
        )
    }

    private fun matchesSnapshotAction(
        root: JSONObject,
        type: String,
        scopeId: String,
        itemId: String,
        date: String
    ): Boolean {
        if (root.optString("storageScopeId") != scopeId || root.optString("today") != date) return false
        if (type in setOf(TYPE_COMPLETE_LOCKSCREEN_TASK, TYPE_REOPEN_LOCKSCREEN_TASK)) {
            // A snapshot without lockscreen groups rejects every lockscreen action.
            val groups = root.optJSONObject("lockscreen")?.optJSONArray("groups") ?: return false
            for (index in 0 until groups.length()) {
                val rows = groups.optJSONObject(index)?.optJSONArray("rows") ?: continue
                for (rowIndex in 0 until rows.length()) {
                    val row = rows.optJSONObject(rowIndex) ?: continue
                    if (
                        row.optString("id") == itemId &&
                        row.optBoolean("actionable") &&
                        row.optString("action") == type
                    ) {
                        return true
                    }
                }
            }
            return false
        }
        val group = when (type) {
            TYPE_COMPLETE_TASK -> root.optJSONObject("todo")
            TYPE_INCREMENT_HABIT -> root.optJSONObject("habit")
            else -> null
        }
        // A missing group or items array becomes an empty array, so the loop finds nothing and the
        // action is rejected.
        val items = group?.optJSONArray("items") ?: JSONArray()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            if (
                item.optString("id") == itemId &&
                item.optBoolean("actionable") &&
                item.optString("action") == type
            ) {
                return true
            }
        }
        return false
    }

    /**
     * "account:" has eight characters, so the range 9..256 requires at least one character after
     * the prefix; "guest" must match exactly.
     */
    private fun isValidScopeId(value: String): Boolean =
        value == "guest" || (
            value.startsWith("account:") &&
                value.length in 9..MAX_SCOPE_ID_LENGTH
            )
}

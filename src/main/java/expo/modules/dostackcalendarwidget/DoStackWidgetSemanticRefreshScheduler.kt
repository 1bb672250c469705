package expo.modules.dostackcalendarwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object DoStackWidgetSemanticRefreshScheduler {
    private const val ACTION_REFRESH =
        "expo.modules.dostackcalendarwidget.REFRESH_WIDGET_SEMANTICS"
    /**
     * The fixed request code and intent give the same PendingIntent each time, so set replaces the
     * earlier alarm and cancel removes it.
     */
    private const val REQUEST_CODE = 20_261_006
    /**
     * Accepts only 24-hour HH:mm from 00:00 to 23:59; "7:30" and "24:00" fail.
     */
    private val LOCAL_TIME_PATTERN = Regex("(?:[01]\\d|2[0-3]):[0-5]\\d")
    /**
     * Only these providers count in hasWidgets; a widget from any other provider does not keep the
     * alarm set.
     */
    private val providers = arrayOf(
        DoStackCalendarWidgetProvider::class.java,
        DoStackCalendarDayWidgetProvider::class.java,
        DoStackCalendarWeekWidgetProvider::class.java,
        DoStackCalendarMonthWidgetProvider::class.java,
        DoStackLargeMonthWidgetProvider::class.java,
        DoStackDayClockWidgetProvider::class.java,
        DoStackTodoWidgetProvider::class.java,
        DoStackWeatherWidgetProvider::class.java,
        DoStackHabitWidgetProvider::class.java,
        DoStackCountdownWidgetProvider::class.java,
        DoStackTodayCompactWidgetProvider::class.java,
        DoStackTodayDetailWidgetProvider::class.java,
    )

    /**
     * Any failure is swallowed and logged with only its class name.
     */
    fun scheduleSafely(context: Context) {
        try {
            schedule(context)
        } catch (exception: Exception) {
            Log.w("DoStackWidgets", "schedule failed type=${exception.javaClass.simpleName}")
        }
    }

    fun schedule(context: Context) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: return
        val intent = refreshPendingIntent(appContext)
        if (!hasWidgets(appContext)) {
            alarmManager.cancel(intent)
            return
        }
        // The job itself skips scheduling when one is already pending.
        if (needsRebuild(appContext)) DoStackWidgetRefreshJobService.request(appContext)
        val nowMillis = System.currentTimeMillis()
        val nextMillis = listOfNotNull(
            nextLocalMidnight(nowMillis),
            nextTodoDeadlineRefresh(HomeWidgetStore.read(appContext), nowMillis),
        ).minOrNull() ?: return
        // RTC does not wake the device, so the broadcast can arrive later while the device sleeps.
        alarmManager.set(AlarmManager.RTC, nextMillis, intent)
    }

    // True when the calendar data belongs to the widgets' scope but the widget snapshot is not ready.
    fun needsRebuild(context: Context): Boolean {
        if (!hasWidgets(context)) return false
        val widgetsRead = HomeWidgetStore.read(context)
        val calendarRead = CalendarWidgetStore.read(context)
        val scope = widgetsRead.value.optString("storageScopeId")
        // The scope must be non-empty and equal in both stores, and the two keys must be present;
        // an empty scope never matches.
        val calendarCompatible = widgetsRead.value.has("lockscreen") &&
            scope.isNotEmpty() &&
            calendarRead.optString("storageScopeId") == scope &&
            calendarRead.has("refreshItems")
        // The string round trip makes a copy, so adding "version" leaves calendarRead unchanged
        // before classify runs.
        val calendarSnapshot = HomeWidgetStore.classify(
            JSONObject(calendarRead.toString()).put("version", HomeWidgetStore.CURRENT_VERSION),
        )
        return calendarCompatible && (
            !widgetsRead.isReady ||
            !calendarSnapshot.isReady
        )
    }

    private fun hasWidgets(context: Context): Boolean {
        val manager = AppWidgetManager.getInstance(context)
        return providers.any { provider ->
            manager.getAppWidgetIds(ComponentName(context, provider)).isNotEmpty()
        }
    }

    /**
     * It uses the default time zone, and adding to DAY_OF_YEAR rolls over month and year: 31 Dec
     * 15:00 becomes 1 Jan 00:00.
     */
    private fun nextLocalMidnight(nowMillis: Long): Long {
        val calendar = Calendar.getInstance().apply { timeInMillis = nowMillis }
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    private fun nextTodoDeadlineRefresh(snapshot: HomeWidgetSnapshot, nowMillis: Long): Long? {
        if (!snapshot.isReady) return null
        val today = formatLocalDate(nowMillis)
        // A snapshot that is not ready, or that was written for another local date, gives no
        // deadline refresh.
        if (snapshot.value.optString("today") != today) return null
        val items = snapshot.value.optJSONObject("todo")?.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            if (item.optString("deadlineDate") != today) return@mapNotNull null
            val time = LOCAL_TIME_PATTERN.matchEntire(item.optString("deadlineTime"))?.value
                ?: return@mapNotNull null
            // The regex guarantees two-digit fields at these positions.
            val hour = time.substring(0, 2).toInt()
            val minute = time.substring(3, 5).toInt()
            val calendar = Calendar.getInstance().apply {
                timeInMillis = nowMillis
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // It fires one minute after the deadline: 14:05 becomes 14:06.
                add(Calendar.MINUTE, 1)
            }
            // Past times are dropped: at 14:06:30 a 14:05 deadline gives 14:06, which is
            // discarded.
            calendar.timeInMillis.takeIf { it > nowMillis }
        }.minOrNull()
    }

    private fun refreshPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, DoStackWidgetSemanticRefreshReceiver::class.java).setAction(ACTION_REFRESH)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The date uses the default time zone and an ASCII-digit locale so that it compares exactly
     * with the stored "today" and "deadlineDate".
     */
    private fun formatLocalDate(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timestamp))

    fun isRefreshIntent(intent: Intent): Boolean = intent.action == ACTION_REFRESH
}

/*
 * Renders a home-screen month calendar widget from a JSON snapshot read from CalendarWidgetStore,
 * after first deciding whether that snapshot is usable for today. Each render builds fresh
 * RemoteViews and links the whole widget and its status text to a month-view deep link for the
 * current local date. The add button gets an event quick-add link for the same date. The widget
 * then shows either a status message or a grid of 42 day cells. snapshotState is the gate: a
 * snapshot counts only if it is version 1, dated today and generated within the last day.
 */
package expo.modules.dostackcalendarwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

class DoStackLargeMonthWidgetProvider : AppWidgetProvider() {
  /**
   * System update callback: schedules the semantic refresh through
   * DoStackWidgetSemanticRefreshScheduler.scheduleSafely, then renders every requested widget id
   * inside WidgetUpdateGuard.render.
   */
  override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
    DoStackWidgetSemanticRefreshScheduler.scheduleSafely(context)
    appWidgetIds.forEach { appWidgetId ->
      WidgetUpdateGuard.render(context, appWidgetId) {
        render(context, manager, appWidgetId)
      }
    }
  }

  /**
   * Re-renders only the widget whose options changed, such as after a resize.
   */
  override fun onAppWidgetOptionsChanged(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle
  ) {
    render(context, manager, appWidgetId)
  }

  companion object {
    /**
     * Clock-skew allowance: a snapshot stamped up to 5 minutes (300000 ms) ahead of the device
     * clock still counts as fresh.
     */
    private const val FUTURE_TOLERANCE_MS = 5L * 60L * 1000L
    /**
     * Upper bound on snapshot age, 24 hours (86400000 ms); older snapshots are STALE.
     */
    private const val MAX_SNAPSHOT_AGE_MS = 24L * 60L * 60L * 1000L

    /**
     * NOT_INITIALIZED means a wrong version, a blank required field or an unparseable timestamp;
     * STALE means the snapshot is well formed but not for today or outside the age window.
     */
    internal enum class SnapshotState {
      READY, NOT_INITIALIZED, STALE
    }

    /**
     * Refreshes every placed instance of this provider, looking the ids up by component name so
     * callers need no widget ids.
     */
    fun updateAll(context: Context) {
      val appWidgetManager = AppWidgetManager.getInstance(context)
      val componentName = ComponentName(context, DoStackLargeMonthWidgetProvider::class.java)
      appWidgetManager.getAppWidgetIds(componentName).forEach { appWidgetId ->
        WidgetUpdateGuard.render(context, appWidgetId) {
          render(context, appWidgetManager, appWidgetId)
        }
      }
    }

    private fun render(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
      val snapshot = CalendarWidgetStore.read(context)
      val now = Date()
      // currentDate uses the device's default time zone, the same basis snapshotState compares
      // against.
      val currentDate = localDate(now)
      val views = RemoteViews(context.packageName, R.layout.dostack_large_month_widget)
      val openCalendar = deepLink(context, calendarUri(currentDate))
      // Root and status text share one intent, so tapping a status message or empty space opens
      // today's month view.
      views.setOnClickPendingIntent(R.id.dostack_large_month_root, openCalendar)
      views.setOnClickPendingIntent(R.id.dostack_large_month_status, openCalendar)
      views.setOnClickPendingIntent(R.id.dostack_large_month_add, deepLink(context, quickAddUri(currentDate)))

      // Each branch sets the title and both grid and status visibility, so the result does not
      // depend on the layout's default visibility.
      when (snapshotState(snapshot, currentDate, now)) {
        SnapshotState.NOT_INITIALIZED -> showStatus(views, "大月历", "尚未初始化\n点按打开 DoStack")
        SnapshotState.STALE -> showStatus(views, "大月历", "数据待刷新\n点按打开 DoStack")
        SnapshotState.READY -> showMonth(context, views, snapshot, currentDate)
      }
      // Pushes the complete RemoteViews, replacing the widget's previous content.
      appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun showStatus(views: RemoteViews, title: String, message: String) {
      views.setTextViewText(R.id.dostack_large_month_title, title)
      views.setViewVisibility(R.id.dostack_large_month_grid, View.GONE)
      views.setViewVisibility(R.id.dostack_large_month_status, View.VISIBLE)
      views.setTextViewText(R.id.dostack_large_month_status, message)
    }

    /**
     * Cell ids in row-major order, six rows of seven; index i is bound from monthDays[i].
     */
    private val dayIds = intArrayOf(
      R.id.dostack_large_month_day_0,
      R.id.dostack_large_month_day_1,
      R.id.dostack_large_month_day_2,
      R.id.dostack_large_month_day_3,
      R.id.dostack_large_month_day_4,
      R.id.dostack_large_month_day_5,
      R.id.dostack_large_month_day_6,
      R.id.dostack_large_month_day_7,
      R.id.dostack_large_month_day_8,
      R.id.dostack_large_month_day_9,
      R.id.dostack_large_month_day_10,
      R.id.dostack_large_month_day_11,
      R.id.dostack_large_month_day_12,
      R.id.dostack_large_month_day_13,
      R.id.dostack_large_month_day_14,
      R.id.dostack_large_month_day_15,
      R.id.dostack_large_month_day_16,
      R.id.dostack_large_month_day_17,
      R.id.dostack_large_month_day_18,
      R.id.dostack_large_month_day_19,
      R.id.dostack_large_month_day_20,
      R.id.dostack_large_month_day_21,
      R.id.dostack_large_month_day_22,
      R.id.dostack_large_month_day_23,
      R.id.dostack_large_month_day_24,
      R.id.dostack_large_month_day_25,
      R.id.dostack_large_month_day_26,
      R.id.dostack_large_month_day_27,
      R.id.dostack_large_month_day_28,
      R.id.dostack_large_month_day_29,
      R.id.dostack_large_month_day_30,
      R.id.dostack_large_month_day_31,
      R.id.dostack_large_month_day_32,
      R.id.dostack_large_month_day_33,
      R.id.dostack_large_month_day_34,
      R.id.dostack_large_month_day_35,
      R.id.dostack_large_month_day_36,
      R.id.dostack_large_month_day_37,
      R.id.dostack_large_month_day_38,
      R.id.dostack_large_month_day_39,
      R.id.dostack_large_month_day_40,
      R.id.dostack_large_month_day_41
    )

    private fun showMonth(
      context: Context,
      views: RemoteViews,
      snapshot: JSONObject,
      currentDate: String
    ) {
      views.setTextViewText(
        R.id.dostack_large_month_title,
        snapshot.optString("monthTitle", "大月历")
      )
      views.setViewVisibility(R.id.dostack_large_month_status, View.GONE)
      views.setViewVisibility(R.id.dostack_large_month_grid, View.VISIBLE)
      // optJSONArray yields null when the key is absent or not an array, and every cell below is
      // then bound from an empty object.
      val monthDays: JSONArray? = snapshot.optJSONArray("monthDays")
      val rowIds = intArrayOf(
        R.id.dostack_large_month_grid_row_0,
        R.id.dostack_large_month_grid_row_1,
        R.id.dostack_large_month_grid_row_2,
        R.id.dostack_large_month_grid_row_3,
        R.id.dostack_large_month_grid_row_4,
        R.id.dostack_large_month_grid_row_5
      )
      // The last two rows are shown only when their first day still belongs to the month.
      rowIds.forEachIndexed { row, rowId ->
        val firstDay = monthDays?.optJSONObject(row * 7)
        // Row r starts at index r*7, so row 4 checks monthDays[28] and row 5 checks monthDays[35];
        // a month filling exactly 35 cells has inMonth false at 35 and hides only row 5, while a
        // missing array hides both.
        val visible = row < 4 || firstDay?.optBoolean("inMonth") == true
        views.setViewVisibility(rowId, if (visible) View.VISIBLE else View.GONE)
      }
      dayIds.forEachIndexed { index, dayId ->
        val day = monthDays?.optJSONObject(index) ?: JSONObject()
        // The highlight needs both the snapshot's isToday flag and a date equal to the device's
        // current date.
        val isToday = day.optBoolean("isToday") && day.optString("date") == currentDate
        // Clearing first keeps repeated renders from stacking cell views inside the same
        // container.
        views.removeAllViews(dayId)
        // Each cell links to the month view for its own date, or for today when the entry has no
        // date.
        views.addView(
          dayId,
          CalendarMonthCells.bind(
            context,
            day,
            true,
            isToday,
            deepLink(context, calendarUri(day.optString("date", currentDate)))
          )
        )
      }
    }

    /**
     * Example with local times: now 10:00 and generatedAt 09:58 the same day gives ageMs 120000,
     * so READY; generatedAt 10:06 gives -360000, below -300000, so STALE; generatedAt 23:50 the
     * previous day with now 00:10 is only 20 minutes old, but its local date differs, so STALE.
     */
    internal fun snapshotState(
      snapshot: JSONObject,
      currentDate: String,
      now: Date
    ): SnapshotState {
      // optInt gives 0 for a missing or non-numeric version, so anything other than exactly 1
      // counts as never initialized.
      if (snapshot.optInt("version") != 1) return SnapshotState.NOT_INITIALIZED
      val today = snapshot.optString("today").trim()
      val generatedAtText = snapshot.optString("generatedAt").trim()
      if (today.isBlank() || generatedAtText.isBlank()) return SnapshotState.NOT_INITIALIZED
      val generatedAt = generatedTimestamp(generatedAtText)
        ?: return SnapshotState.NOT_INITIALIZED
      // Positive means generated in the past; negative means the stamp is ahead of the device
      // clock.
      val ageMs = now.time - generatedAt.time
      return if (
        today == currentDate &&
        localDate(generatedAt) == currentDate &&
        ageMs >= -FUTURE_TOLERANCE_MS &&
        ageMs <= MAX_SNAPSHOT_AGE_MS
      ) {
        SnapshotState.READY
      } else {
        SnapshotState.STALE
      }
    }

    /**
     * Tries the pattern with milliseconds first, then the one without; a parse failure is caught
     * by runCatching as null so the next pattern is tried, and null overall makes the snapshot
     * NOT_INITIALIZED. Non-lenient parsing rejects out-of-range fields, and X reads the zone
     * designator from the text.
     */
    private fun generatedTimestamp(value: String): Date? {
      val formats = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX")
      return formats.firstNotNullOfOrNull { format ->
        runCatching {
          SimpleDateFormat(format, Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
          }.parse(value)
        }.getOrNull()
      }
    }

    /**
     * Formats in the device's default time zone, so the same instant can give different dates in
     * different zones.
     */
    internal fun localDate(date: Date): String =
      SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

    /**
     * Month-view link with date and view=month query parameters; appendQueryParameter encodes the
     * values.
     */
    private fun calendarUri(date: String): String =
      Uri.Builder().scheme("dostack").authority("calendar")
        .appendQueryParameter("date", date)
        .appendQueryParameter("view", "month")
        .build().toString()

    /**
     * Event quick-add link for the given date.
     */
    private fun quickAddUri(date: String): String =
      Uri.Builder().scheme("dostack").authority("quick-add")
        .appendQueryParameter("type", "event")
        .appendQueryParameter("date", date)
        .build().toString()

    /**
     * Wraps a URI in a VIEW intent restricted to this package; the request code is the URI's hash,
     * so re-rendering the same link reuses that PendingIntent and FLAG_UPDATE_CURRENT refreshes
     * it, while FLAG_IMMUTABLE keeps the receiver from altering it.
     */
    private fun deepLink(context: Context, uri: String): PendingIntent {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
        setPackage(context.packageName)
        // NEW_TASK is required when starting an activity from outside an activity; SINGLE_TOP with
        // CLEAR_TOP brings an existing instance forward instead of stacking another.
        addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
      }
      return PendingIntent.getActivity(
        context,
        uri.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
  }
}

/*
 * Each draw builds a fresh RemoteViews from the calendar snapshot. A tap on the root opens today's
 * day view, and both add targets open quick add. The large-month provider's snapshotState then
 * chooses between a status message and today's rows and dial. onUpdate, a size change and
 * updateAll all pass each widget id through WidgetUpdateGuard.render to the same private render,
 * so every path draws the same way.
 */
package expo.modules.dostackcalendarwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import expo.modules.dostackcalendarwidget.DoStackLargeMonthWidgetProvider.Companion.SnapshotState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Today's schedule from the stored snapshot in CalendarWidgetStore: a 24-hour dial with the timed
 * events as arcs, the current time and the first three events. When the snapshot is missing,
 * unreadable or out of date it shows a status message and the empty dial instead.
 */
class DoStackDayClockWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
    // The next refresh is scheduled once per call, before any widget is drawn.
    DoStackWidgetSemanticRefreshScheduler.scheduleSafely(context)
    appWidgetIds.forEach { appWidgetId ->
      WidgetUpdateGuard.render(context, appWidgetId) {
        render(context, manager, appWidgetId)
      }
    }
  }

  /**
   * A resize redraws only this one widget and leaves the refresh schedule as it is.
   */
  override fun onAppWidgetOptionsChanged(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle
  ) {
    WidgetUpdateGuard.render(context, appWidgetId) {
      render(context, manager, appWidgetId)
    }
  }

  companion object {
    /**
     * 240 × 240 px is enough for the dial and keeps the bitmap well under the RemoteViews size
     * limit.
     */
    private const val DIAL_SIZE = 240

    /**
     * These three arrays are parallel: index i in each names the views of the same row, and
     * showDay depends on that order.
     */
    private val rowIds = intArrayOf(
      R.id.dostack_day_clock_row_1, R.id.dostack_day_clock_row_2, R.id.dostack_day_clock_row_3
    )
    private val timeIds = intArrayOf(
      R.id.dostack_day_clock_time_1, R.id.dostack_day_clock_time_2, R.id.dostack_day_clock_time_3
    )
    private val eventIds = intArrayOf(
      R.id.dostack_day_clock_event_1, R.id.dostack_day_clock_event_2, R.id.dostack_day_clock_event_3
    )

    fun updateAll(context: Context) {
      val appWidgetManager = AppWidgetManager.getInstance(context)
      val componentName = ComponentName(context, DoStackDayClockWidgetProvider::class.java)
      // With no widget of this provider placed, getAppWidgetIds is empty and nothing is drawn.
      appWidgetManager.getAppWidgetIds(componentName).forEach { appWidgetId ->
        WidgetUpdateGuard.render(context, appWidgetId) {
          render(context, appWidgetManager, appWidgetId)
        }
      }
    }

    /**
     * The readiness rule is the large month's, so both widgets agree on when a snapshot is
     * current.
     */
    private fun render(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
      val snapshot = CalendarWidgetStore.read(context)
      // The time is read once, so the clock text, today's date and the staleness check all use the
      // same instant.
      val now = Date()
      val today = DoStackLargeMonthWidgetProvider.localDate(now)
      val views = RemoteViews(context.packageName, R.layout.dostack_day_clock_widget)
      // One PendingIntent serves both the add button and its larger hit target.
      val quickAdd = DoStackCalendarWidgetProvider.deepLink(
        context,
        DoStackCalendarWidgetProvider.quickAddUri(today)
      )
      views.setOnClickPendingIntent(
        R.id.dostack_day_clock_root,
        DoStackCalendarWidgetProvider.deepLink(
          context,
          DoStackCalendarWidgetProvider.calendarUri(today, view = "day")
        )
      )
      views.setOnClickPendingIntent(R.id.dostack_day_clock_add, quickAdd)
      views.setOnClickPendingIntent(R.id.dostack_day_clock_add_hit_target, quickAdd)
      // HH:mm gives a 24-hour clock, for example 21:07.
      views.setTextViewText(
        R.id.dostack_day_clock_current_time,
        SimpleDateFormat("HH:mm", Locale.US).format(now)
      )

      // Every branch sets the title, the summary, the rows and the dial. A READY snapshot without
      // todayEvents falls back to an empty array and shows the placeholder row.
      when (DoStackLargeMonthWidgetProvider.snapshotState(snapshot, today, now)) {
        SnapshotState.NOT_INITIALIZED -> showStatus(views, "打开 DoStack 初始化")
        SnapshotState.STALE -> showStatus(views, "数据待刷新，点按打开 DoStack")
        SnapshotState.READY ->
          showDay(context, views, snapshot.optJSONArray("todayEvents") ?: JSONArray(), today, now)
      }
      // The whole RemoteViews is pushed at once, so every view this layout depends on has to be
      // set above.
      appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Besides the message, it hides the all-day line and all three rows, then swaps in the empty
     * dial drawable.
     */
    private fun showStatus(views: RemoteViews, message: String) {
      views.setTextViewText(R.id.dostack_day_clock_title, "日程时钟")
      views.setTextViewText(R.id.dostack_day_clock_summary, message)
      views.setViewVisibility(R.id.dostack_day_clock_all_day_summary, View.GONE)
      rowIds.forEach { views.setViewVisibility(it, View.GONE) }
      views.setImageViewResource(R.id.dostack_day_clock_dial, R.drawable.dostack_day_clock_dial_empty)
    }

    private fun showDay(context: Context, views: RemoteViews, events: JSONArray, today: String, now: Date) {
      // Non-object entries are dropped. For example, 5 items of which 2 have no startTime give "3
      // 个定时日程" and "2 个全天".
      val items = (0 until events.length()).mapNotNull { events.optJSONObject(it) }
      val timed = items.filterNot { isAllDay(it) }
      val allDayCount = items.size - timed.size
      views.setTextViewText(
        R.id.dostack_day_clock_title,
        SimpleDateFormat("M月d日 EEE", Locale.CHINA).format(now)
      )
      views.setTextViewText(R.id.dostack_day_clock_summary, "${timed.size} 个定时日程")
      views.setTextViewText(R.id.dostack_day_clock_all_day_summary, "$allDayCount 个全天")
      views.setViewVisibility(
        R.id.dostack_day_clock_all_day_summary,
        if (allDayCount > 0) View.VISIBLE else View.GONE
      )
      // With no events only row 1 is shown, holding the placeholder; rows past the last event
      // are hidden.
      rowIds.forEachIndexed { index, rowId ->
        val item = items.getOrNull(index)
        views.setViewVisibility(rowId, if (item == null && index > 0) View.GONE else View.VISIBLE)
        // The placeholder row links to quick add for today instead of an event.
        if (item == null) {
          views.setTextViewText(timeIds[index], "")
          views.setTextViewText(eventIds[index], "今天暂无日程")
          views.setOnClickPendingIntent(
            rowId,
            DoStackCalendarWidgetProvider.deepLink(context, DoStackCalendarWidgetProvider.quickAddUri(today))
          )
        } else {
          // Rows take the first three items in array order, timed and all-day mixed. The time text
          // prefers "time" and falls back to "startTime".
          views.setTextViewText(
            timeIds[index],
            if (isAllDay(item)) "全天" else item.optString("time", item.optString("startTime"))
          )
          views.setTextViewText(eventIds[index], item.optString("title", "未命名日程"))
          // The event link falls back to today's date when the item has none.
          views.setOnClickPendingIntent(
            rowId,
            DoStackCalendarWidgetProvider.deepLink(
              context,
              DoStackCalendarWidgetProvider.calendarUri(item.optString("date", today), item.optString("id"))
            )
          )
        }
      }
      // With no timed events no bitmap is made, and the static empty dial is shown.
      if (timed.isEmpty()) {
        views.setImageViewResource(R.id.dostack_day_clock_dial, R.drawable.dostack_day_clock_dial_empty)
      } else {
        views.setImageViewBitmap(R.id.dostack_day_clock_dial, dial(context, timed))
      }
    }

    /**
     * An item counts as all-day when it is flagged or when it has no non-blank startTime.
     */
    private fun isAllDay(item: JSONObject): Boolean =
      item.optBoolean("allDay") || item.optString("startTime").isBlank()

    /**
     * "HH:mm" as minutes since midnight; anything else gives null.
     */
    private fun minutes(value: String): Int? {
      // Examples: " 07:05 " gives 425 and "23:59" gives 1439. "24:00", "7" or "1:2:3" give null.
      val parts = value.trim().split(":")
      if (parts.size != 2) return null
      val hour = parts[0].toIntOrNull()?.takeIf { it in 0..23 } ?: return null
      val minute = parts[1].toIntOrNull()?.takeIf { it in 0..59 } ?: return null
      return hour * 60 + minute
    }

    /**
     * 24 hours make the full circle, 4 minutes per degree, with 00:00 at the top. An end before
     * the start runs on past midnight; a missing end leaves a short tick at the start.
     */
    private fun dial(context: Context, events: List<JSONObject>): Bitmap {
      val bitmap = Bitmap.createBitmap(DIAL_SIZE, DIAL_SIZE, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)
      // The stroke is 20 px. Insetting the bounds by a whole stroke keeps the stroke, drawn
      // centred on the oval, 10 px inside the bitmap edge.
      val stroke = DIAL_SIZE / 12f
      val bounds = RectF(stroke, stroke, DIAL_SIZE - stroke, DIAL_SIZE - stroke)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        color = ContextCompat.getColor(context, R.color.dostack_widget_border)
      }
      // The full ring in the border colour is the track, and events are drawn over it in the
      // accent colour.
      canvas.drawOval(bounds, paint)
      paint.color = ContextCompat.getColor(context, R.color.dostack_widget_accent)
      events.forEach { event ->
        val start = minutes(event.optString("startTime")) ?: return@forEach
        val end = minutes(event.optString("endTime")) ?: start
        // Worked example: 22:00 to 01:00 is (60 − 1320 + 1440) % 1440 = 180 minutes, which is 45°.
        // The arc starts at 1320/4 − 90 = 240°, because canvas angles start at three o'clock. An
        // end equal to the start gives 0 and so a 2° tick, not a full circle.
        val span = (end - start + 24 * 60) % (24 * 60)
        canvas.drawArc(bounds, start / 4f - 90f, (span / 4f).coerceAtLeast(2f), false, paint)
      }
      return bitmap
    }
  }
}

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
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class DoStackCalendarWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
    // Schedules the refresh before any widget is drawn, so scheduling runs even when appWidgetIds
    // is empty.
    DoStackWidgetSemanticRefreshScheduler.scheduleSafely(context)
    appWidgetIds.forEach { appWidgetId ->
      WidgetUpdateGuard.render(context, appWidgetId) {
        render(context, manager, appWidgetId)
      }
    }
  }

  override fun onAppWidgetOptionsChanged(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle,
  ) {
    // No fixed size is passed, so a resize re-runs resolveSize against the new option bounds.
    render(context, manager, appWidgetId)
  }

  companion object {
    /**
     * 24 hours, i.e. 86,400,000 ms; a snapshot older than this is stale even if its dates match.
     */
    private const val MAX_SNAPSHOT_AGE_MILLIS = 24L * 60L * 60L * 1000L
    /**
     * 5 minutes (300,000 ms) of allowed clock skew when generatedAt lies ahead of the device
     * clock.
     */
    private const val FUTURE_TOLERANCE_MILLIS = 5L * 60L * 1000L

    /**
     * Refreshes every widget of every provider. The base provider passes a null size, so each of
     * its instances resolves its layout from its own bounds. The day, week and month providers
     * force their layout.
     */
    fun updateAll(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      updateProvider(context, manager, DoStackCalendarWidgetProvider::class.java, null)
      updateProvider(context, manager, DoStackCalendarDayWidgetProvider::class.java, Size.DAY)
      updateProvider(context, manager, DoStackCalendarWeekWidgetProvider::class.java, Size.WEEK)
      updateProvider(context, manager, DoStackCalendarMonthWidgetProvider::class.java, Size.MONTH)
      DoStackLargeMonthWidgetProvider.updateAll(context)
      DoStackDayClockWidgetProvider.updateAll(context)
      HomeWidgetViews.updateTodayOverviews(context)
    }

    private fun updateProvider(
      context: Context,
      manager: AppWidgetManager,
      provider: Class<out AppWidgetProvider>,
      size: Size?,
    ) {
      // Returns an empty array when no instance of that provider is placed, and then nothing is
      // rendered.
      val ids = manager.getAppWidgetIds(ComponentName(context, provider))
      ids.forEach { appWidgetId ->
        WidgetUpdateGuard.render(context, appWidgetId) { render(context, manager, appWidgetId, size) }
      }
    }

    internal fun renderPreset(context: Context, manager: AppWidgetManager, appWidgetId: Int, mode: String) {
      // Any mode other than "day" or "month", including an empty string, falls back to the week
      // layout.
      val size = when (mode) {
        "day" -> Size.DAY
        "month" -> Size.MONTH
        else -> Size.WEEK
      }
      render(context, manager, appWidgetId, size)
    }

    private fun render(
      context: Context,
      manager: AppWidgetManager,
      appWidgetId: Int,
      fixedSize: Size? = null,
    ) {
      // The snapshot is re-read on every render, so each widget reflects the store at the time it
      // is drawn.
      val snapshot = CalendarWidgetStore.read(context)
      val options = manager.getAppWidgetOptions(appWidgetId)
      val size = fixedSize ?: resolveSize(options)
      val snapshotState = snapshotState(snapshot)
      val views = if (snapshotState == SnapshotState.READY) {
        when (size) {
          Size.DAY -> dayViews(context, snapshot)
          Size.WEEK -> weekViews(context, snapshot, options)
          Size.MONTH -> monthViews(context, snapshot, options)
        }
      } else {
        // A snapshot that is not ready always gets the status card, whatever size was requested or
        // resolved.
        statusViews(context, snapshotState, options)
      }
      manager.updateAppWidget(appWidgetId, views)
    }

    private enum class SnapshotState { READY, UNINITIALIZED, STALE }

    /**
     * Two example cases. A missing version, a version other than 1, a malformed today or an
     * unparsable generatedAt gives UNINITIALIZED. A snapshot generated at 23:50 and checked at
     * 00:10 the next day gives STALE, even though it is only 20 minutes old, because its local
     * date no longer matches the current date.
     */
    private fun snapshotState(snapshot: JSONObject): SnapshotState {
      val today = snapshot.optString("today").trim()
      val generatedAt = snapshot.optString("generatedAt").trim()
      if (snapshot.optInt("version") != 1 || !isValidDate(today)) {
        return SnapshotState.UNINITIALIZED
      }
      val generatedAtMillis = parseGeneratedAt(generatedAt) ?: return SnapshotState.UNINITIALIZED
      val nowDate = Date()
      val nowDateText = localDate(nowDate)
      val ageMillis = nowDate.time - generatedAtMillis
      // All four checks must hold: both today and generatedAt's local date must equal the device's
      // current date, and the age must stay within -5 minutes and +24 hours.
      val isCurrent = today == nowDateText &&
        localDate(Date(generatedAtMillis)) == nowDateText &&
        ageMillis <= MAX_SNAPSHOT_AGE_MILLIS &&
        ageMillis >= -FUTURE_TOLERANCE_MILLIS
      return if (isCurrent) SnapshotState.READY else SnapshotState.STALE
    }

    private fun isValidDate(value: String): Boolean {
      // The regex only checks the shape. The non-lenient parse below then rejects impossible
      // values such as month 13, which a lenient parser would roll over into the next year.
      if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(value)) return false
      return runCatching {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).also {
          it.isLenient = false
        }.parse(value)
      }.getOrNull() != null
    }

    private fun parseGeneratedAt(value: String): Long? {
      if (value.isBlank()) return null
      // The millisecond form is tried first, then the seconds-only form. The first pattern that
      // parses wins, and null means neither matched. X requires a zone designator in the text.
      val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX")
      patterns.forEach { pattern ->
        val parsed = runCatching {
          SimpleDateFormat(pattern, Locale.US).also {
            it.isLenient = false
            it.timeZone = TimeZone.getTimeZone("UTC")
          }.parse(value)
        }.getOrNull()
        if (parsed != null) return parsed.time
      }
      return null
    }

    /**
     * Uses the device's default time zone, so the same instant can map to different dates on
     * different devices.
     */
    private fun localDate(date: Date): String {
      val calendar = Calendar.getInstance()
      calendar.time = date
      // Calendar.MONTH is zero-based, hence the +1; the output has the same yyyy-MM-dd shape that
      // isValidDate accepts.
      return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE))
    }

    private fun statusViews(context: Context, state: SnapshotState, options: Bundle): RemoteViews {
      val views = RemoteViews(context.packageName, R.layout.dostack_calendar_widget_status)
      val isStale = state == SnapshotState.STALE
      // With the 110 default, a widget reporting no height counts as compact, which hides the body
      // and the action button.
      val compact = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) < 150
      views.setTextViewText(
        R.id.dostack_widget_status_title,
        if (isStale) "数据待刷新" else "打开 DoStack 初始化",
      )
      views.setTextViewText(
        R.id.dostack_widget_status_body,
        if (isStale) "日期已经变化，打开应用刷新今天的数据。" else "首次打开应用后，日历会自动同步到桌面。",
      )
      views.setViewVisibility(R.id.dostack_widget_status_body, if (compact) View.GONE else View.VISIBLE)
      views.setViewVisibility(R.id.dostack_widget_status_action, if (compact) View.GONE else View.VISIBLE)
      // An empty date is passed because an unready snapshot has no trusted today value to link to.
      val pendingIntent = deepLink(context, calendarUri(""))
      views.setOnClickPendingIntent(R.id.dostack_widget_root, pendingIntent)
      views.setOnClickPendingIntent(R.id.dostack_widget_status_action, pendingIntent)
      return views
    }

    private enum class Size { DAY, WEEK, MONTH }

    /**
     * Height is checked before width. For example, 100×300 gives MONTH, 250×110 (the defaults)
     * gives WEEK and 180×110 gives DAY.
     */
    private fun resolveSize(options: Bundle): Size {
      val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
      val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
      return when {
        height >= 240 -> Size.MONTH
        width >= 220 -> Size.WEEK
        else -> Size.DAY
      }
    }

    private fun dayViews(context: Context, snapshot: JSONObject): RemoteViews {
      val views = RemoteViews(context.packageName, R.layout.dostack_calendar_widget_day)
      val today = snapshot.optString("today")
      // A zero, negative or missing todayDay is shown as a dash instead of a number.
      val todayDay = snapshot.optInt("todayDay").takeIf { it > 0 }
      views.setTextViewText(R.id.dostack_widget_day_number, todayDay?.toString() ?: "—")
      views.setTextViewText(R.id.dostack_widget_day_month, snapshot.optString("todayMonth", "日历"))
      views.setTextViewText(R.id.dostack_widget_day_weekday, snapshot.optString("todayWeekday", "打开").replace("星期", "周"))
      views.setOnClickPendingIntent(R.id.dostack_widget_root, deepLink(context, calendarUri(today)))
      views.setOnClickPendingIntent(R.id.dostack_widget_add, deepLink(context, quickAddUri(today)))
      // Shows only a single event row with no date prefix, since every listed event is from today.
      bindEvents(context, views, snapshot.optJSONArray("todayEvents"), 1, "今天暂无日程", false)
      return views
    }

    private fun weekViews(context: Context, snapshot: JSONObject, options: Bundle): RemoteViews {
      val views = RemoteViews(context.packageName, R.layout.dostack_calendar_widget_week)
      val today = snapshot.optString("today")
      val weekDays = snapshot.optJSONArray("weekDays") ?: JSONArray()
      // Binds exactly seven cells. A missing weekDays entry becomes an empty object, which gives a
      // blank weekday, no day number and a calendar link with an empty date.
      weekDayIds.forEachIndexed { index, id ->
        val item = weekDays.optJSONObject(index) ?: JSONObject()
        val dots = if (item.optInt("eventCount") > 0) " •" else ""
        views.setTextViewText(id, "${item.optString("weekday")}\n${item.optInt("day").takeIf { it > 0 } ?: ""}$dots")
        // Week cells always count as in range and compact, so styleDay only changes their look
        // when isToday is set.
        styleDay(context, views, id, item.optBoolean("isToday"), inRange = true, compact = true)
        views.setOnClickPendingIntent(id, deepLink(context, calendarUri(item.optString("date"))))
      }
      views.setOnClickPendingIntent(R.id.dostack_widget_root, deepLink(context, calendarUri(today)))
      views.setOnClickPendingIntent(R.id.dostack_widget_add, deepLink(context, quickAddUri(today)))
      val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
      // The number of event rows grows with height: 200 dp gives 3, 150 gives 2 and 110 gives 1.
      val eventLimit = when {
        height >= 190 -> 3
        height >= 145 -> 2
        else -> 1
      }
      bindEvents(context, views, snapshot.optJSONArray("weekEvents"), eventLimit, "本周暂无后续日程", true)
      return views
    }

    private fun monthViews(context: Context, snapshot: JSONObject, options: Bundle): RemoteViews {
      val views = RemoteViews(context.packageName, R.layout.dostack_calendar_widget_month)
      val today = snapshot.optString("today")
      views.setTextViewText(R.id.dostack_widget_month_title, snapshot.optString("monthTitle", "日历"))
      val monthDays = snapshot.optJSONArray("monthDays") ?: JSONArray()
      val rowIds = intArrayOf(
        R.id.dostack_widget_month_grid_row_0,
        R.id.dostack_widget_month_grid_row_1,
        R.id.dostack_widget_month_grid_row_2,
        R.id.dostack_widget_month_grid_row_3,
        R.id.dostack_widget_month_grid_row_4,
        R.id.dostack_widget_month_grid_row_5,
      )
      // The last two rows are only shown when they start with a day of the current month.
      for (row in 0 until 6) {
        val visibility = if (row < 4) View.VISIBLE else {
          val firstDay = monthDays.optJSONObject(row * 7)
          if (firstDay?.optBoolean("inMonth") == true) View.VISIBLE else View.GONE
        }
        views.setViewVisibility(rowIds[row], visibility)
      }
      // Binds 42 cells (6 rows × 7) by index into monthDays; absent entries are bound from an
      // empty object.
      monthDayIds.forEachIndexed { index, id ->
        val item = monthDays.optJSONObject(index) ?: JSONObject()
        // Clearing the cell first stops repeated renders from stacking one bound cell on top of
        // another.
        views.removeAllViews(id)
        views.addView(
          id,
          CalendarMonthCells.bind(
            context,
            item,
            false,
            item.optBoolean("isToday"),
            deepLink(context, calendarUri(item.optString("date"))),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 280) >= 280,
          ),
        )
      }
      views.setOnClickPendingIntent(R.id.dostack_widget_root, deepLink(context, calendarUri(today, view = "month")))
      views.setOnClickPendingIntent(R.id.dostack_widget_add, deepLink(context, quickAddUri(today)))
      return views
    }

    private fun styleDay(
      context: Context,
      views: RemoteViews,
      viewId: Int,
      isToday: Boolean,
      inRange: Boolean,
      compact: Boolean,
    ) {
      // Color priority is today, then in-range, then muted; background priority is today, then
      // compact, then clear.
      views.setTextColor(
        viewId,
        when {
          isToday -> ContextCompat.getColor(context, R.color.dostack_widget_today_text)
          inRange -> ContextCompat.getColor(context, R.color.dostack_widget_text)
          else -> ContextCompat.getColor(context, R.color.dostack_widget_muted)
        },
      )
      views.setInt(
        viewId,
        "setBackgroundResource",
        if (isToday) R.drawable.dostack_widget_today_background
        else if (compact) R.drawable.dostack_widget_week_day_background
        else R.drawable.dostack_widget_day_clear,
      )
    }

    private fun bindEvents(
      context: Context,
      views: RemoteViews,
      events: JSONArray?,
      limit: Int,
      emptyText: String,
      includeDate: Boolean,
    ) {
      // Fills at most three rows, the length of eventRowIds. Rows at or past limit are hidden. A
      // null or empty array shows emptyText in the first row only, which links to quick add with
      // an empty date; later rows with no item are hidden.
      val items = events ?: JSONArray()
      eventRowIds.forEachIndexed { index, rowId ->
        if (index >= limit) {
          views.setViewVisibility(rowId, View.GONE)
          return@forEachIndexed
        }
        val item = items.optJSONObject(index)
        if (item == null && index > 0) {
          views.setViewVisibility(rowId, View.GONE)
          return@forEachIndexed
        }
        views.setViewVisibility(rowId, View.VISIBLE)
        if (item == null) {
          views.setTextViewText(eventTimeIds[index], "")
          views.setTextViewText(eventTitleIds[index], emptyText)
          views.setOnClickPendingIntent(rowId, deepLink(context, quickAddUri("")))
        } else {
          val prefix = if (includeDate) shortDate(item.optString("date")) else ""
          views.setTextViewText(
            eventTimeIds[index],
            listOf(prefix, item.optString("time", "全天")).filter { it.isNotBlank() }.joinToString(" · "),
          )
          views.setTextViewText(eventTitleIds[index], item.optString("title", "未命名日程"))
          views.setOnClickPendingIntent(
            rowId,
            deepLink(context, calendarUri(item.optString("date"), item.optString("id"))),
          )
        }
      }
    }

    /**
     * Leading zeros are removed from numeric parts and non-numeric parts are kept as they are. A
     * value that does not split into exactly three parts gives "", which the caller then filters
     * out.
     */
    private fun shortDate(value: String): String {
      val parts = value.split("-")
      if (parts.size != 3) return ""
      val month = parts[1].toIntOrNull() ?: parts[1]
      val day = parts[2].toIntOrNull() ?: parts[2]
      return "$month/$day"
    }

    internal fun calendarUri(
      date: String,
      itemId: String = "",
      view: String = "week",
    ): String {
      // Uri.Builder encodes the query values, so dates or ids with reserved characters survive the
      // round trip.
      val builder = Uri.Builder()
        .scheme("dostack")
        .authority("calendar")
        .appendQueryParameter("date", date)
        .appendQueryParameter("view", view)
      if (itemId.isNotBlank()) {
        builder.appendQueryParameter("itemId", itemId)
      }
      return builder.build().toString()
    }

    internal fun quickAddUri(date: String): String = Uri.Builder()
      .scheme("dostack")
      .authority("quick-add")
      .appendQueryParameter("type", "event")
      .appendQueryParameter("date", date)
      .build()
      .toString()

    internal fun deepLink(context: Context, uri: String): PendingIntent {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
        // Restricting the intent to this package keeps the deep link inside the app. The activity
        // flags bring an existing instance forward instead of stacking a new one.
        setPackage(context.packageName)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
      // The URI's hash is used as the request code, and the Intent data differs per URI anyway.
      // FLAG_UPDATE_CURRENT refreshes a matching pending intent, and FLAG_IMMUTABLE sets the
      // mutability that newer Android versions require.
      return PendingIntent.getActivity(
        context,
        uri.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    /**
     * Index i of this array is bound to weekDays[i], so the order here sets the on-screen order of
     * the seven days.
     */
    private val weekDayIds = intArrayOf(
      R.id.dostack_widget_week_day_0,
      R.id.dostack_widget_week_day_1,
      R.id.dostack_widget_week_day_2,
      R.id.dostack_widget_week_day_3,
      R.id.dostack_widget_week_day_4,
      R.id.dostack_widget_week_day_5,
      R.id.dostack_widget_week_day_6,
    )

    /**
     * Cell i is bound to monthDays[i]; the cells at 28 and 35 are also the ones that decide
     * whether rows 4 and 5 are visible.
     */
    private val monthDayIds = intArrayOf(
      R.id.dostack_widget_month_day_0, R.id.dostack_widget_month_day_1, R.id.dostack_widget_month_day_2, R.id.dostack_widget_month_day_3,
      R.id.dostack_widget_month_day_4, R.id.dostack_widget_month_day_5, R.id.dostack_widget_month_day_6, R.id.dostack_widget_month_day_7,
      R.id.dostack_widget_month_day_8, R.id.dostack_widget_month_day_9, R.id.dostack_widget_month_day_10, R.id.dostack_widget_month_day_11,
      R.id.dostack_widget_month_day_12, R.id.dostack_widget_month_day_13, R.id.dostack_widget_month_day_14, R.id.dostack_widget_month_day_15,
      R.id.dostack_widget_month_day_16, R.id.dostack_widget_month_day_17, R.id.dostack_widget_month_day_18, R.id.dostack_widget_month_day_19,
      R.id.dostack_widget_month_day_20, R.id.dostack_widget_month_day_21, R.id.dostack_widget_month_day_22, R.id.dostack_widget_month_day_23,
      R.id.dostack_widget_month_day_24, R.id.dostack_widget_month_day_25, R.id.dostack_widget_month_day_26, R.id.dostack_widget_month_day_27,
      R.id.dostack_widget_month_day_28, R.id.dostack_widget_month_day_29, R.id.dostack_widget_month_day_30, R.id.dostack_widget_month_day_31,
      R.id.dostack_widget_month_day_32, R.id.dostack_widget_month_day_33, R.id.dostack_widget_month_day_34, R.id.dostack_widget_month_day_35,
      R.id.dostack_widget_month_day_36, R.id.dostack_widget_month_day_37, R.id.dostack_widget_month_day_38, R.id.dostack_widget_month_day_39,
      R.id.dostack_widget_month_day_40, R.id.dostack_widget_month_day_41,
    )

    /**
     * eventRowIds, eventTimeIds and eventTitleIds are indexed together in bindEvents, so all three
     * must keep the same length and order.
     */
    private val eventRowIds = intArrayOf(
      R.id.dostack_widget_event_row_1, R.id.dostack_widget_event_row_2, R.id.dostack_widget_event_row_3,
    )
    private val eventTimeIds = intArrayOf(
      R.id.dostack_widget_event_time_1, R.id.dostack_widget_event_time_2, R.id.dostack_widget_event_time_3,
    )
    private val eventTitleIds = intArrayOf(
      R.id.dostack_widget_event_title_1, R.id.dostack_widget_event_title_2, R.id.dostack_widget_event_title_3,
    )
  }
}

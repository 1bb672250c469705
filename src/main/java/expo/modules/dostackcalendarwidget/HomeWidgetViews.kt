package expo.modules.dostackcalendarwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; the id tables below are fixed when the object loads.
 */
internal object HomeWidgetViews {
  /**
   * View ids for one list slot. action is null for rows with no tap button, which covers all
   * countdown rows. tone is null where there is no accent bar, which covers habit and countdown
   * rows. The binders skip whichever part is null.
   */
  internal data class RowIds(
    val root: Int,
    val title: Int,
    val meta: Int,
    val action: Int? = null,
    val tone: Int? = null
  )
  private data class TodoToneResources(val row: Int, val bar: Int)

  val todoRows = arrayOf(
    RowIds(R.id.dostack_todo_row_1, R.id.dostack_todo_row_title_1, R.id.dostack_todo_row_meta_1, R.id.dostack_todo_row_action_1, R.id.dostack_todo_row_tone_1),
    RowIds(R.id.dostack_todo_row_2, R.id.dostack_todo_row_title_2, R.id.dostack_todo_row_meta_2, R.id.dostack_todo_row_action_2, R.id.dostack_todo_row_tone_2),
    RowIds(R.id.dostack_todo_row_3, R.id.dostack_todo_row_title_3, R.id.dostack_todo_row_meta_3, R.id.dostack_todo_row_action_3, R.id.dostack_todo_row_tone_3),
    RowIds(R.id.dostack_todo_row_4, R.id.dostack_todo_row_title_4, R.id.dostack_todo_row_meta_4, R.id.dostack_todo_row_action_4, R.id.dostack_todo_row_tone_4),
    RowIds(R.id.dostack_todo_row_5, R.id.dostack_todo_row_title_5, R.id.dostack_todo_row_meta_5, R.id.dostack_todo_row_action_5, R.id.dostack_todo_row_tone_5),
    RowIds(R.id.dostack_todo_row_6, R.id.dostack_todo_row_title_6, R.id.dostack_todo_row_meta_6, R.id.dostack_todo_row_action_6, R.id.dostack_todo_row_tone_6)
  )
  /**
   * Five habit slots that have action buttons but no tone bar.
   */
  val habitRows = arrayOf(
    RowIds(R.id.dostack_habit_row_1, R.id.dostack_habit_row_title_1, R.id.dostack_habit_row_meta_1, R.id.dostack_habit_row_action_1),
    RowIds(R.id.dostack_habit_row_2, R.id.dostack_habit_row_title_2, R.id.dostack_habit_row_meta_2, R.id.dostack_habit_row_action_2),
    RowIds(R.id.dostack_habit_row_3, R.id.dostack_habit_row_title_3, R.id.dostack_habit_row_meta_3, R.id.dostack_habit_row_action_3),
    RowIds(R.id.dostack_habit_row_4, R.id.dostack_habit_row_title_4, R.id.dostack_habit_row_meta_4, R.id.dostack_habit_row_action_4),
    RowIds(R.id.dostack_habit_row_5, R.id.dostack_habit_row_title_5, R.id.dostack_habit_row_meta_5, R.id.dostack_habit_row_action_5)
  )
  /**
   * Five countdown slots with no action or tone ids, so bindActionButtons and the tone step of
   * bindTodoAppearance pass over them.
   */
  val countdownRows = arrayOf(
    RowIds(R.id.dostack_countdown_row_1, R.id.dostack_countdown_row_title_1, R.id.dostack_countdown_row_meta_1),
    RowIds(R.id.dostack_countdown_row_2, R.id.dostack_countdown_row_title_2, R.id.dostack_countdown_row_meta_2),
    RowIds(R.id.dostack_countdown_row_3, R.id.dostack_countdown_row_title_3, R.id.dostack_countdown_row_meta_3),
    RowIds(R.id.dostack_countdown_row_4, R.id.dostack_countdown_row_title_4, R.id.dostack_countdown_row_meta_4),
    RowIds(R.id.dostack_countdown_row_5, R.id.dostack_countdown_row_title_5, R.id.dostack_countdown_row_meta_5)
  )
  /**
   * Seven forecast text views, each filled with a single line by bindWeatherRows.
   */
  private val weatherRows = intArrayOf(
    R.id.dostack_weather_forecast_1,
    R.id.dostack_weather_forecast_2,
    R.id.dostack_weather_forecast_3,
    R.id.dostack_weather_forecast_4,
    R.id.dostack_weather_forecast_5,
    R.id.dostack_weather_forecast_6,
    R.id.dostack_weather_forecast_7
  )

  /**
   * Re-renders every placed instance of all six widget types. The providers are created here only
   * to get their class for ComponentName and to call onUpdate directly. Each widget id goes to
   * onUpdate on its own, inside its own WidgetUpdateGuard.render call.
   */
  fun updateAll(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    listOf(
      DoStackTodoWidgetProvider(),
      DoStackWeatherWidgetProvider(),
      DoStackHabitWidgetProvider(),
      DoStackCountdownWidgetProvider(),
      DoStackTodayCompactWidgetProvider(),
      DoStackTodayDetailWidgetProvider()
    ).forEach { provider ->
      val component = ComponentName(context, provider.javaClass)
      // A type with no placed widgets yields an empty id array, so that provider is simply
      // skipped.
      manager.getAppWidgetIds(component).forEach { widgetId ->
        WidgetUpdateGuard.render(context, widgetId) {
          provider.onUpdate(context, manager, intArrayOf(widgetId))
        }
      }
    }
  }
  /**
   * Runs the same per-widget loop as updateAll, limited to the compact and detailed Today
   * providers.
   */
  fun updateTodayOverviews(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    listOf(DoStackTodayCompactWidgetProvider(), DoStackTodayDetailWidgetProvider()).forEach { provider ->
      val component = ComponentName(context, provider.javaClass)
      val widgetIds = manager.getAppWidgetIds(component)
      if (widgetIds.isNotEmpty()) {
        widgetIds.forEach { widgetId ->
          WidgetUpdateGuard.render(context, widgetId) {
            provider.onUpdate(context, manager, intArrayOf(widgetId))
          }
        }
      }
    }
  }

  fun todayOverviewViews(context: Context, homeSnapshot: HomeWidgetSnapshot, calendar: JSONObject, detailed: Boolean): RemoteViews {
    val layout = if (detailed) R.layout.dostack_today_overview_widget_detail else R.layout.dostack_today_overview_widget_compact
    val views = RemoteViews(context.packageName, layout)
    // Child rows get their own links below, so this link covers taps that land outside them.
    views.setOnClickPendingIntent(R.id.dostack_overview_root, deepLink(context, "dostack://today"))
    if (!homeSnapshot.isReady) {
      bindOverviewUnavailable(context, views, homeSnapshot.message, detailed)
      return views
    }
    val home = homeSnapshot.value
    val today = home.optString("today")
    // The toString round trip makes a new JSONObject, so putting version does not change the
    // caller's calendar object. The original object is still what todayEvents is read from below.
    val calendarSnapshot = HomeWidgetStore.classify(JSONObject(calendar.toString()).put("version", HomeWidgetStore.CURRENT_VERSION))
    val dateParts = today.split("-")
    // For example, today "2025-06-09" becomes 6月9日, because toIntOrNull drops the leading zero. A
    // part that is not a number is kept as written, and text without three dash parts falls back
    // to the plain today label.
    val dateLabel = if (dateParts.size == 3) "${dateParts[1].toIntOrNull() ?: dateParts[1]}月${dateParts[2].toIntOrNull() ?: dateParts[2]}日" else "今天"
    val weather = home.optJSONObject("weather") ?: JSONObject()
    // Joins symbol, condition and a temperature such as 26° with single spaces and drops blank
    // pieces; the temperature is added only when the temp key exists.
    val weatherText = if (weather.optBoolean("available")) {
      listOf(weather.optString("symbol"), weather.optString("condition"), if (weather.has("temp")) "${weather.optInt("temp")}°" else "")
        .filter { it.isNotBlank() }.joinToString(" ")
    } else "天气待刷新"
    views.setTextViewText(R.id.dostack_overview_title, "今天 · $dateLabel")
    views.setTextViewText(R.id.dostack_overview_weather, weatherText)
    views.setOnClickPendingIntent(R.id.dostack_overview_weather, deepLink(context, "dostack://weather"))

    // Compact binds only the first event. optJSONObject returns null for a missing index, which
    // bindOverviewEvent turns into the placeholder row.
    if (calendarSnapshot.isReady) {
      val events = calendar.optJSONArray("todayEvents") ?: JSONArray()
      bindOverviewEvent(context, views, events.optJSONObject(0), 1, today)
      if (detailed) bindOverviewEvent(context, views, events.optJSONObject(1), 2, today)
    } else bindOverviewCalendarUnavailable(context, views, calendarSnapshot.message, detailed, today)

    val todo = home.optJSONObject("todo") ?: JSONObject()
    val items = todo.optJSONArray("items") ?: JSONArray()
    // The heading uses the total count, which can be larger than the one or three rows shown.
    views.setTextViewText(R.id.dostack_overview_todo_heading, "待办 ${todo.optInt("total")}")
    bindOverviewTodo(context, views, items.optJSONObject(0), 1, today)
    if (detailed) {
      bindOverviewTodo(context, views, items.optJSONObject(1), 2, today)
      bindOverviewTodo(context, views, items.optJSONObject(2), 3, today)
    }

    val habit = home.optJSONObject("habit") ?: JSONObject()
    // Shows completed/total, such as 2/5; a missing field reads as 0.
    views.setTextViewText(R.id.dostack_overview_habit, "习惯 ${habit.optInt("completed")}/${habit.optInt("total")}")
    views.setOnClickPendingIntent(R.id.dostack_overview_habit, deepLink(context, "dostack://habit"))
    if (detailed) {
      // Only the first countdown item is used; a null at any step of the chain shows the no-data
      // text instead.
      val countdown = home.optJSONObject("countdown")?.optJSONArray("items")?.optJSONObject(0)
      views.setTextViewText(
        R.id.dostack_overview_countdown,
        countdown?.let { "${it.optString("title", "倒数日")} · ${it.optString("relative")}" } ?: "倒数日 暂无"
      )
      views.setOnClickPendingIntent(R.id.dostack_overview_countdown, deepLink(context, "dostack://countdown"))
    }
    return views
  }

  /**
   * Sets every field the ready path would fill to empty or hidden, and reuses the first event row
   * to show the message, with a tap that opens Today. The detailed-only views are touched only
   * when detailed is true.
   */
  private fun bindOverviewUnavailable(context: Context, views: RemoteViews, message: String, detailed: Boolean) {
    views.setTextViewText(R.id.dostack_overview_title, "今天")
    views.setTextViewText(R.id.dostack_overview_weather, "")
    views.setTextViewText(R.id.dostack_overview_event_time_1, "")
    views.setTextViewText(R.id.dostack_overview_event_title_1, message)
    views.setViewVisibility(R.id.dostack_overview_event_row_1, View.VISIBLE)
    views.setOnClickPendingIntent(R.id.dostack_overview_event_row_1, deepLink(context, "dostack://today"))
    views.setTextViewText(R.id.dostack_overview_todo_heading, "")
    views.setViewVisibility(R.id.dostack_overview_todo_row_1, View.GONE)
    views.setTextViewText(R.id.dostack_overview_habit, "")
    if (detailed) {
      views.setViewVisibility(R.id.dostack_overview_event_row_2, View.GONE)
      views.setViewVisibility(R.id.dostack_overview_todo_row_2, View.GONE)
      views.setViewVisibility(R.id.dostack_overview_todo_row_3, View.GONE)
      views.setTextViewText(R.id.dostack_overview_countdown, "")
    }
  }

  /**
   * Replaces only the event rows when the calendar snapshot is not ready. The first row shows the
   * message and opens the calendar's week view at today's date; the second row is hidden.
   */
  private fun bindOverviewCalendarUnavailable(
    context: Context,
    views: RemoteViews,
    message: String,
    detailed: Boolean,
    today: String
  ) {
    views.setTextViewText(R.id.dostack_overview_event_time_1, "日程")
    views.setTextViewText(R.id.dostack_overview_event_title_1, message)
    views.setViewVisibility(R.id.dostack_overview_event_row_1, View.VISIBLE)
    views.setOnClickPendingIntent(
      R.id.dostack_overview_event_row_1,
      deepLink(
        context,
        Uri.Builder().scheme("dostack").authority("calendar")
          .appendQueryParameter("date", today)
          .appendQueryParameter("view", "week")
          .build().toString()
      )
    )
    if (detailed) views.setViewVisibility(R.id.dostack_overview_event_row_2, View.GONE)
  }

  private fun bindOverviewEvent(context: Context, views: RemoteViews, event: JSONObject?, slot: Int, today: String) {
    val root = if (slot == 1) R.id.dostack_overview_event_row_1 else R.id.dostack_overview_event_row_2
    val time = if (slot == 1) R.id.dostack_overview_event_time_1 else R.id.dostack_overview_event_time_2
    val title = if (slot == 1) R.id.dostack_overview_event_title_1 else R.id.dostack_overview_event_title_2
    views.setViewVisibility(root, if (event == null && slot > 1) View.GONE else View.VISIBLE)
    views.setTextViewText(time, event?.optString("time", "全天") ?: "日程")
    views.setTextViewText(title, event?.optString("title", "今天暂无日程") ?: "今天暂无日程")
    val uri = event?.let {
      Uri.Builder().scheme("dostack").authority("calendar")
        .appendQueryParameter("date", it.optString("date", today))
        .appendQueryParameter("itemId", it.optString("id"))
        .appendQueryParameter("view", "week")
        .build().toString()
    } ?: quickAddUri("event", today)
    views.setOnClickPendingIntent(root, deepLink(context, uri))
  }

  private fun bindOverviewTodo(context: Context, views: RemoteViews, todo: JSONObject?, slot: Int, today: String) {
    val root = when (slot) { 1 -> R.id.dostack_overview_todo_row_1; 2 -> R.id.dostack_overview_todo_row_2; else -> R.id.dostack_overview_todo_row_3 }
    val title = when (slot) { 1 -> R.id.dostack_overview_todo_title_1; 2 -> R.id.dostack_overview_todo_title_2; else -> R.id.dostack_overview_todo_title_3 }
    views.setViewVisibility(root, if (todo == null && slot > 1) View.GONE else View.VISIBLE)
    views.setTextViewText(title, todo?.optString("title", "暂无待办，点这里记录") ?: "暂无待办，点这里记录")
    val uri = todo?.let {
      Uri.Builder().scheme("dostack").authority("todo")
        .appendQueryParameter("itemId", it.optString("id"))
        .build().toString()
    } ?: quickAddUri("todo", today)
    views.setOnClickPendingIntent(root, deepLink(context, uri))
  }

  /**
   * Derives a row count from the widget's minimum height in dp. For example, baseHeight 60,
   * rowHeight 40 and height 190 give (190-60)/40 = 3, which is then clamped to minRows..maxRows. A
   * missing option yields exactly minRows, and a height below baseHeight floors to 0 before being
   * clamped up. rowHeight must not be 0.
   */
  fun visibleRows(options: Bundle, baseHeight: Int, rowHeight: Int, minRows: Int, maxRows: Int): Int =
    ((options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, baseHeight + minRows * rowHeight) - baseHeight)
      .coerceAtLeast(0) / rowHeight).coerceIn(minRows, maxRows)

  /**
   * Uses fixed 34 dp steps starting at 144: 143 dp gives 2 rows, 150 gives 3, and 246 or more
   * gives all 6. A missing height counts as 110, which gives 2.
   */
  fun visibleTodoRows(options: Bundle): Int {
    val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
    return when {
      height < 144 -> 2
      height < 178 -> 3
      height < 212 -> 4
      height < 246 -> 5
      else -> 6
    }
  }

  /**
   * A missing height counts as 40 dp, which is compact unless expandedMinHeight is 40 or less.
   */
  fun isCompact(options: Bundle, expandedMinHeight: Int): Boolean =
    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40) < expandedMinHeight

  fun localDate(date: Date): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

  /**
   * Gives zero-padded 24-hour time in the same form isLocalTime accepts, so times also order
   * correctly as strings.
   */
  fun localTime(date: Date): String =
    SimpleDateFormat("HH:mm", Locale.US).format(date)

  /**
   * A JSON null reads back from optString as the text null, so that value and whitespace-only
   * values both become empty.
   */
  private fun itemString(item: JSONObject, key: String): String {
    val value = item.optString(key, "").trim()
    return if (value == "null") "" else value
  }

  /**
   * Needs both the exact four-two-two digit shape and a non-lenient parse, so 2025-02-30 or
   * 2025-13-01 fail; any parse exception counts as false.
   */
  private fun isIsoDate(value: String): Boolean {
    if (!value.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) return false
    return runCatching {
      SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(value) != null
    }.getOrDefault(false)
  }

  /**
   * Accepts 00:00 through 23:59 with two-digit hours only, so 9:05 and 24:00 both fail.
   */
  private fun isLocalTime(value: String): Boolean = value.matches(Regex("""(?:[01]\d|2[0-3]):[0-5]\d"""))

  /**
   * Does a non-lenient parse into a local-midnight Calendar. Returns null on failure, which makes
   * addDays and weekEnd return an empty string.
   */
  private fun calendarDate(value: String): Calendar? {
    val parsed = runCatching {
      SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(value)
    }.getOrNull() ?: return null
    return Calendar.getInstance().apply { time = parsed }
  }

  /**
   * Calendar.add rolls over month and year ends; for example, 2025-12-31 plus 1 gives 2026-01-01.
   */
  private fun addDays(value: String, days: Int): String {
    val calendar = calendarDate(value) ?: return ""
    calendar.add(Calendar.DAY_OF_MONTH, days)
    return localDate(calendar.time)
  }

  /**
   * DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (8 - d) % 7 counts the days to Sunday:
   * Wednesday (4) adds 4, Monday (2) adds 6, and Sunday (1) adds 0 and stays. Weeks end on Sunday
   * whatever the locale.
   */
  private fun weekEnd(value: String): String {
    val calendar = calendarDate(value) ?: return ""
    // Advance to the Sunday that closes the week.
    calendar.add(Calendar.DAY_OF_MONTH, (8 - calendar.get(Calendar.DAY_OF_WEEK)) % 7)
    return localDate(calendar.time)
  }

  /**
   * Turns yyyy-MM-dd into a short label: 2025-03-07 becomes 3月7日 when today is in 2025, and
   * 2024年3月7日 otherwise. Input that is not three numeric parts comes back unchanged.
   */
  private fun shortDate(value: String, today: String): String {
    val parts = value.split("-")
    if (parts.size != 3) return value
    val month = parts[1].toIntOrNull() ?: return value
    val day = parts[2].toIntOrNull() ?: return value
    val prefix = if (value.take(4) == today.take(4)) "" else "${parts[0]}年"
    return "$prefix${month}月${day}日"
  }

  private fun todoDeadline(item: JSONObject, today: String): String {
    if (!item.has("deadlineDate")) {
      return itemString(item, "deadline")
    }
    val date = itemString(item, "deadlineDate")
    if (date.isBlank()) return ""
    if (!isIsoDate(date)) return ""
    // Precision defaults to date, and none hides the deadline. Week precision reads as this week
    // only when the date is exactly the Sunday that weekEnd gives for today; otherwise it names
    // the week containing that date.
    val precision = itemString(item, "deadlinePrecision").ifBlank { "date" }
    return when (precision) {
      "none" -> ""
      "month" -> when {
        // With month precision, a date in today's year and month reads as within this month.
        // Otherwise it reads as within month N, with the year added only when it differs;
        // 2026-02-28 seen from 2025 gives 2026年2月内.
        date.take(7) == today.take(7) -> "本月内"
        date.split("-").let { it.size == 3 && it[1].toIntOrNull() != null } -> {
          val parts = date.split("-")
          "${if (date.take(4) == today.take(4)) "" else "${parts[0]}年"}${parts[1].toInt()}月内"
        }
        else -> "${shortDate(date, today)}前"
      }
      "week" -> if (date == weekEnd(today)) "本周内" else "${shortDate(date, today)}所在周内"
      else -> {
        // For date precision and any unrecognised precision value, today and tomorrow get their
        // own words, and other dates go through shortDate.
        val dayLabel = when (date) {
          today -> "今天"
          addDays(today, 1) -> "明天"
          else -> shortDate(date, today)
        }
        // A time is shown only if it is valid HH:mm: tomorrow with 18:30 gives 明天 18:30前, and with
        // no valid time just 明天前.
        val time = itemString(item, "deadlineTime").takeIf(::isLocalTime)
        if (time.isNullOrBlank()) "${dayLabel}前" else "$dayLabel ${time}前"
      }
    }
  }

  private fun todoTone(item: JSONObject, today: String, currentTime: String): String {
    if (!item.has("deadlineDate")) {
      if (!item.has("deadlineTime") && !item.has("todayPriorityDate")) return itemString(item, "tone")
    }
    val date = itemString(item, "deadlineDate")
    val time = itemString(item, "deadlineTime")
    if (date.isNotBlank() && !isIsoDate(date)) return itemString(item, "tone")
    // Plain string comparison works because both sides are zero-padded. With today 2025-06-12 at
    // 14:05, a deadline of 2025-06-11 is overdue, and 2025-06-12 at 09:00 is overdue. 2025-06-12
    // at 18:00, or with no valid time, falls through to today.
    val overdue = date.isNotBlank() && (
      date < today || (
        date == today &&
        isLocalTime(time) &&
        time < currentTime
      )
    )
    if (overdue) return "overdue"
    // A todayPriorityDate equal to today marks the item today even with a later or missing
    // deadline. A time with no date never counts, which leaves the item as inbox.
    if (itemString(item, "todayPriorityDate") == today || date == today) return "today"
    if (date.isNotBlank()) return "scheduled"
    return "inbox"
  }

  fun todoMeta(
    item: JSONObject,
    compact: Boolean,
    today: String,
    currentTime: String,
    pendingLabel: String = ""
  ): String {
    val deadline = todoDeadline(item, today)
    // Any of these keys marks the item as using the structured fields. A blank result then stays
    // blank instead of falling back to the stored meta string.
    val usesDeadlineModel = item.has("deadline") ||
      item.has("category") ||
      item.has("priority") ||
      item.has("repeating") ||
      item.has("tone") ||
      item.has("deadlineDate") ||
      item.has("deadlineTime") ||
      item.has("deadlinePrecision") ||
      item.has("todayPriorityDate")
    if (compact) {
      return when {
        pendingLabel.isNotBlank() -> pendingLabel
        deadline.isBlank() && !usesDeadlineModel -> item.optString("meta").substringBefore(" · ").trim()
        else -> deadline
      }
    }
    val category = item.optString("category").trim()
    val priority = if (item.optString("priority") == "high") "高优先" else ""
    val repeating = if (item.optBoolean("repeating", false)) "重复" else ""
    val parts = listOf(pendingLabel, deadline, category, priority, repeating).filter { it.isNotBlank() }
    val joined = parts.joinToString(" · ")
    return if (joined.isBlank() && !usesDeadlineModel) item.optString("meta").trim() else joined
  }

  /**
   * Unknown or null tones, including slots with no item, fall back to the neutral pair.
   */
  private fun todoToneResources(tone: String?): TodoToneResources = when (tone) {
    "overdue" -> TodoToneResources(R.drawable.dostack_todo_row_rose, R.drawable.dostack_todo_tone_rose)
    "today" -> TodoToneResources(R.drawable.dostack_todo_row_amber, R.drawable.dostack_todo_tone_amber)
    "scheduled" -> TodoToneResources(R.drawable.dostack_todo_row_blue, R.drawable.dostack_todo_tone_blue)
    "inbox" -> TodoToneResources(R.drawable.dostack_todo_row_mint, R.drawable.dostack_todo_tone_mint)
    else -> TodoToneResources(R.drawable.dostack_todo_row_neutral, R.drawable.dostack_todo_tone_neutral)
  }

  fun bindTodoAppearance(
    views: RemoteViews,
    items: JSONArray,
    rowIds: Array<RowIds>,
    limit: Int,
    compact: Boolean,
    today: String,
    currentTime: String,
    pendingLabels: Map<String, String>
  ) {
    rowIds.forEachIndexed { index, ids ->
      val item = if (index < limit) items.optJSONObject(index) else null
      // The pending label is looked up by the item's id; a missing id or a missing map entry gives
      // an empty label.
      val pendingLabel = item?.let { pendingLabels[itemString(it, "id")].orEmpty() }.orEmpty()
      views.setViewVisibility(
        ids.meta,
        if (item == null || todoMeta(item, compact, today, currentTime, pendingLabel).isBlank()) {
          View.GONE
        } else {
          View.VISIBLE
        }
      )
      val resources = todoToneResources(item?.let { todoTone(it, today, currentTime) })
      views.setInt(ids.root, "setBackgroundResource", resources.row)
      ids.tone?.let { toneId ->
        if (item == null) {
          views.setViewVisibility(toneId, View.GONE)
        } else {
          views.setInt(toneId, "setBackgroundResource", resources.bar)
          views.setViewVisibility(toneId, View.VISIBLE)
        }
      }
    }
  }

  /**
   * Fills each slot's text, accessibility description and tap link from mapper, which returns
   * title, meta and deep link URI. Slots at or past limit are hidden. An empty array still shows
   * the first slot with emptyText and a link to emptyUri, while later empty slots within the limit
   * are hidden.
   */
  fun bindRows(
    context: Context,
    views: RemoteViews,
    items: JSONArray,
    rowIds: Array<RowIds>,
    limit: Int,
    emptyText: String,
    emptyUri: String,
    mapper: (JSONObject) -> Triple<String, String, String>
  ) {
    rowIds.forEachIndexed { index, ids ->
      if (index >= limit) {
        views.setContentDescription(ids.root, "")
        views.setViewVisibility(ids.root, View.GONE); return@forEachIndexed
      }
      val item = items.optJSONObject(index)
      views.setViewVisibility(ids.root, View.VISIBLE)
      if (item == null) {
        views.setTextViewText(ids.title, if (index == 0) emptyText else "")
        views.setTextViewText(ids.meta, "")
        views.setContentDescription(ids.root, if (index == 0) emptyText else "")
        views.setOnClickPendingIntent(ids.root, deepLink(context, emptyUri))
        // The slot was set visible above and is hidden here, so only index 0 remains as the
        // empty-state row.
        if (index > 0) views.setViewVisibility(ids.root, View.GONE)
      } else {
        val (rowTitle, rowMeta, uri) = mapper(item)
        views.setTextViewText(ids.title, rowTitle)
        views.setTextViewText(ids.meta, rowMeta)
        // The description joins the non-blank title and meta with a full-width comma, so a screen
        // reader hears one phrase per row.
        views.setContentDescription(
          ids.root,
          listOf(rowTitle, rowMeta).filter { it.isNotBlank() }.joinToString("，")
        )
        views.setOnClickPendingIntent(ids.root, deepLink(context, uri))
      }
    }
  }

  /**
   * Sets the small button in each slot from the label and intent that mapper returns. Rows without
   * an action id are skipped. The button is hidden, with its description and click intent cleared,
   * when there is no item, the label is blank or the intent is null.
   */
  fun bindActionButtons(
    views: RemoteViews,
    items: JSONArray,
    rowIds: Array<RowIds>,
    limit: Int,
    mapper: (JSONObject) -> Pair<String, PendingIntent?>
  ) {
    rowIds.forEachIndexed { index, ids ->
      val actionId = ids.action ?: return@forEachIndexed
      val item = if (index < limit) items.optJSONObject(index) else null
      if (item == null) {
        views.setContentDescription(actionId, "")
        views.setViewVisibility(actionId, View.GONE)
        views.setOnClickPendingIntent(actionId, null)
        return@forEachIndexed
      }
      val (label, intent) = mapper(item)
      if (label.isBlank() || intent == null) {
        views.setContentDescription(actionId, "")
        views.setViewVisibility(actionId, View.GONE)
        views.setOnClickPendingIntent(actionId, null)
        return@forEachIndexed
      }
      views.setTextViewText(actionId, label)
      val itemTitle = item.optString("title").trim()
      // A label of +1 is described as adding one more time, and any other label as completing; the
      // item title follows when there is one.
      val operation = if (label == "+1") "增加一次" else "完成"
      views.setContentDescription(
        actionId,
        if (itemTitle.isBlank()) operation else "$operation$itemTitle"
      )
      views.setViewVisibility(actionId, View.VISIBLE)
      views.setOnClickPendingIntent(actionId, intent)
    }
  }

  /**
   * Fills up to limit forecast lines, seven at most, and hides a slot that has no item. Date
   * 2025-06-12, max 28, min 19 and precipProbability 40 give 6/12, then symbol and condition, then
   * 28° / 19° and a rain part with 40%. Temperature shows -- unless both max and min exist, and
   * rain is added only when the probability is present and not null.
   */
  fun bindWeatherRows(views: RemoteViews, items: JSONArray, limit: Int) {
    weatherRows.forEachIndexed { index, rowId ->
      if (index >= limit || items.optJSONObject(index) == null) {
        views.setViewVisibility(rowId, View.GONE); return@forEachIndexed
      }
      val forecast = items.optJSONObject(index)
      val dateParts = forecast.optString("date").split("-")
      val day = if (dateParts.size == 3) "${dateParts[1].toIntOrNull() ?: dateParts[1]}/${dateParts[2].toIntOrNull() ?: dateParts[2]}" else ""
      val rain = if (forecast.has("precipProbability") && !forecast.isNull("precipProbability")) " · 降雨 ${forecast.optInt("precipProbability")}%" else ""
      val temp = if (forecast.has("tempMax") && forecast.has("tempMin")) "${forecast.optInt("tempMax")}° / ${forecast.optInt("tempMin")}°" else "--"
      views.setTextViewText(rowId, "$day   ${forecast.optString("symbol", "☁")}  ${forecast.optString("condition")}   $temp$rain")
      views.setViewVisibility(rowId, View.VISIBLE)
    }
  }

  fun quickAddUri(type: String, date: String): String =
    Uri.Builder().scheme("dostack").authority("quick-add")
      .appendQueryParameter("type", type).appendQueryParameter("date", date).build().toString()

  /**
   * Returns an activity PendingIntent that opens uri within this app's own package, as set by
   * setPackage. The request code is the URI's hash. FLAG_UPDATE_CURRENT refreshes an existing
   * matching intent, and FLAG_IMMUTABLE stops the widget host from filling in the intent.
   */
  fun deepLink(context: Context, uri: String): PendingIntent {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(context.packageName)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    return PendingIntent.getActivity(context, uri.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }
  /**
   * Returns a broadcast PendingIntent for an in-widget action, aimed at
   * DoStackHomeWidgetActionReceiver. The four values travel both as extras and inside a
   * dostack-widget-action data URI. Extras are not part of PendingIntent matching, so the distinct
   * data URI keeps each item's intent separate instead of letting FLAG_UPDATE_CURRENT overwrite
   * it. The request code is the hash of type|scope|item|date.
   */
  fun widgetAction(context: Context, type: String, scopeId: String, itemId: String, date: String): PendingIntent {
    val identity = "$type|$scopeId|$itemId|$date"
    val intent = Intent(context, DoStackHomeWidgetActionReceiver::class.java)
      .setAction("expo.modules.dostackcalendarwidget.EXECUTE_HOME_WIDGET_ACTION")
      .setData(
        Uri.Builder().scheme("dostack-widget-action").authority(type)
          .appendQueryParameter("scope", scopeId)
          .appendQueryParameter("item", itemId)
          .appendQueryParameter("date", date)
          .build()
      )
      .putExtra("type", type)
      .putExtra("scopeId", scopeId)
      .putExtra("itemId", itemId)
      .putExtra("date", date)
    return PendingIntent.getBroadcast(
      context,
      identity.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }
}

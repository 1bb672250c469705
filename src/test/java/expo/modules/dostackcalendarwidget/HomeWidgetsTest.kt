package expo.modules.dostackcalendarwidget

import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView
import expo.modules.dostackcalendarwidget.HomeWidgetSnapshotStatus.READY
import expo.modules.dostackcalendarwidget.HomeWidgetSnapshotStatus.STALE
import expo.modules.dostackcalendarwidget.HomeWidgetSnapshotStatus.UNINITIALIZED
import expo.modules.dostackcalendarwidget.TestHost.app
import expo.modules.dostackcalendarwidget.TestHost.generatedAt
import expo.modules.dostackcalendarwidget.TestHost.home
import expo.modules.dostackcalendarwidget.TestHost.items
import expo.modules.dostackcalendarwidget.TestHost.today
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeWidgetsTest {
  private fun obj(vararg fields: Pair<String, Any>) = JSONObject().apply { fields.forEach { put(it.first, it.second) } }
  private fun todo(id: String, vararg more: Pair<String, Any>) = obj("id" to id, "title" to id, *more)
  private fun done(id: String) = todo(id, "actionable" to true, "action" to "complete-task")

  /**
   * A null snapshot keeps whatever is already stored, so the same data can be placed again at
   * another height.
   */
  private fun show(provider: Class<out AppWidgetProvider>, snapshot: JSONObject?, h: Int = 250): Int {
    snapshot?.let(TestHost::storeHome)
    return TestHost.place(provider, 250, h)
  }

  /**
   * Helpers on a placed widget id: a TextView's text, whether a view is VISIBLE, and whether the
   * id exists in the inflated layout at all.
   */
  private fun Int.text(id: Int) = TestHost.find<TextView>(this, id).text.toString()
  private fun Int.shown(id: Int) = TestHost.find<View>(this, id).visibility == View.VISIBLE
  private fun Int.has(id: Int) = TestHost.view(this).findViewById<View>(id) != null

  @Test fun todoRowsPendingLabelAndCompleteButton() {
    val list = items(done("t1"), done("t2"), todo("t3"), todo("t4", "actionable" to true, "action" to "increment-habit"),
      todo("t5"), todo("t6"))
    // t1 is already queued, so it shows the pending meta and no button. t2 keeps its checkbox
    // button. t3 is not actionable and t4 carries a habit action, so neither shows a button.
    DoStackHomeWidgetActionStore.enqueue(app, "complete-task", "account:test", "t1", today())
    val full = show(DoStackTodoWidgetProvider::class.java, home("todo" to list))
    assertEquals("6", full.text(R.id.dostack_todo_count))
    assertEquals("处理中…", full.text(R.id.dostack_todo_row_meta_1))
    val actions = listOf(R.id.dostack_todo_row_action_1, R.id.dostack_todo_row_action_2, R.id.dostack_todo_row_action_3,
      R.id.dostack_todo_row_action_4)
    assertEquals(listOf(false, true, false, false), actions.map { full.shown(it) })
    assertEquals("□", full.text(R.id.dostack_todo_row_action_2))
    val roots = listOf(R.id.dostack_todo_row_1, R.id.dostack_todo_row_2, R.id.dostack_todo_row_3, R.id.dostack_todo_row_4,
      R.id.dostack_todo_row_5, R.id.dostack_todo_row_6)
    // Row count follows height: 110 shows 2 rows, 150 shows 3, 190 shows 4, 230 shows 5 and 250
    // shows 6. At 109 a compact layout without a second row is used, which still shows t1 with its
    // pending meta.
    val visible = listOf(110, 150, 190, 230, 250).map { h ->
      show(DoStackTodoWidgetProvider::class.java, null, h).let { id -> roots.count { id.shown(it) } }
    }
    assertEquals(listOf(2, 3, 4, 5, 6), visible)
    val compact = show(DoStackTodoWidgetProvider::class.java, null, 109)
    assertEquals(false, compact.has(R.id.dostack_todo_row_2))
    assertEquals(listOf("t1", "处理中…"), listOf(R.id.dostack_todo_row_title_1, R.id.dostack_todo_row_meta_1).map { compact.text(it) })
    // A snapshot dated yesterday blanks the count, puts the refresh prompt in the first row and
    // hides action buttons.
    val unready = show(DoStackTodoWidgetProvider::class.java, home("todo" to list, today = today(-1)))
    assertEquals(listOf("", "数据待刷新，点按打开 DoStack"), listOf(R.id.dostack_todo_count, R.id.dostack_todo_row_title_1).map { unready.text(it) })
    assertEquals(false, unready.shown(R.id.dostack_todo_row_action_2))
  }

  /**
   * Returns the drawable resource a row's background was inflated from.
   */
  private fun background(view: View, id: Int) = shadowOf(view.findViewById<View>(id)!!.background).createdFromResId

  @Test fun todoToneSetsRowBackground() {
    // A deadline dated yesterday makes the row rose.
    val placed = show(DoStackTodoWidgetProvider::class.java, home("todo" to items(todo("late", "deadlineDate" to today(-1)))))
    assertEquals(R.drawable.dostack_todo_row_rose, background(TestHost.view(placed), R.id.dostack_todo_row_1))
    // The tone helper binds these rows with today as 2025-03-05 at 12:00. A deadline of 11:59
    // today has passed and is rose, while 12:30 is still ahead and amber. A todayPriorityDate
    // equal to today is amber. The rows tagged inbox, overdue and scheduled map to blue, mint and
    // blue.
    val list = JSONArray(listOf(
      todo("a", "deadlineDate" to "2025-03-05", "deadlineTime" to "11:59"),
      todo("b", "deadlineDate" to "2025-03-05", "deadlineTime" to "12:30"),
      todo("c", "deadlineDate" to "2025-03-08", "todayPriorityDate" to "2025-03-05"),
      todo("d", "deadlineDate" to "2025-03-08", "tone" to "inbox"),
      todo("e", "deadlineTime" to "08:00", "tone" to "overdue"),
      todo("f", "tone" to "scheduled"),
    ))
    val expected = listOf(R.drawable.dostack_todo_row_rose, R.drawable.dostack_todo_row_amber, R.drawable.dostack_todo_row_amber,
      R.drawable.dostack_todo_row_blue, R.drawable.dostack_todo_row_mint, R.drawable.dostack_todo_row_blue)
    val bound = tone(list, 6)
    assertEquals(expected, HomeWidgetViews.todoRows.map { background(bound, it.root) })
    // An impossible date with tone today still gives amber, and an unknown tone or no tone gives
    // neutral. With a limit of 2, only the first two rows show their tone marker.
    val odd = JSONArray(listOf(todo("g", "deadlineDate" to "2025-02-30", "tone" to "today"), todo("h", "tone" to "nope"), todo("i")))
    val fallback = tone(odd, 2)
    val three = HomeWidgetViews.todoRows.take(3)
    assertEquals(listOf(R.drawable.dostack_todo_row_amber, R.drawable.dostack_todo_row_neutral, R.drawable.dostack_todo_row_neutral),
      three.map { background(fallback, it.root) })
    assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), three.map { fallback.findViewById<View>(it.tone!!)!!.visibility })
  }

  private fun tone(list: JSONArray, limit: Int): View {
    val views = RemoteViews(app.packageName, R.layout.dostack_todo_widget)
    HomeWidgetViews.bindTodoAppearance(views, list, HomeWidgetViews.todoRows, limit, false, "2025-03-05", "12:00", emptyMap())
    return TestHost.apply(views)
  }

  /**
   * With today fixed at 2025-03-05 12:00: a same-day deadline shows its time unless the time is
   * invalid (25:00), and the next day uses the tomorrow word. Other years add the year. Precision
   * none blanks the text. Month and week precisions read as within that period, and a later week
   * is named by its end date: 2025-03-16 is the Sunday after this week's 2025-03-09. An invalid or
   * blank date yields empty text even when meta is present, and a plain deadline string is used as
   * given.
   */
  @Test fun todoMetaText() {
    fun meta(vararg f: Pair<String, Any>, compact: Boolean = false, pending: String = "") =
      HomeWidgetViews.todoMeta(obj(*f), compact, "2025-03-05", "12:00", pending)
    val d = "deadlineDate"
    assertEquals("今天 09:30前", meta(d to "2025-03-05", "deadlineTime" to "09:30"))
    assertEquals("今天前", meta(d to "2025-03-05", "deadlineTime" to "25:00"))
    assertEquals("明天前", meta(d to "2025-03-06"))
    assertEquals("3月20日前", meta(d to "2025-03-20", "deadlinePrecision" to "date"))
    assertEquals("2026年1月2日前", meta(d to "2026-01-02"))
    assertEquals("", meta(d to "2025-03-20", "deadlinePrecision" to "none"))
    assertEquals("本月内", meta(d to "2025-03-31", "deadlinePrecision" to "month"))
    assertEquals("4月内", meta(d to "2025-04-30", "deadlinePrecision" to "month"))
    assertEquals("2026年1月内", meta(d to "2026-01-31", "deadlinePrecision" to "month"))
    assertEquals("本周内", meta(d to "2025-03-09", "deadlinePrecision" to "week"))
    assertEquals("3月16日所在周内", meta(d to "2025-03-16", "deadlinePrecision" to "week"))
    assertEquals("", meta(d to "2025-02-30"))
    assertEquals("", meta(d to " ", "meta" to "旧"))
    assertEquals("周五前", meta("deadline" to "周五前"))
    // Full meta joins the pending label, deadline, category, priority and repeat flag with " · ".
    // Compact keeps only the first part, and a pending label takes the deadline's place. Free-form
    // meta is trimmed, compact cuts it at the first separator, and an inbox tone suppresses it.
    val rich = arrayOf(d to "2025-03-05", "category" to "工作", "priority" to "high", "repeating" to true)
    assertEquals("处理中… · 今天前 · 工作 · 高优先 · 重复", meta(*rich, pending = "处理中…"))
    assertEquals("今天前", meta(*rich, compact = true))
    assertEquals("待同步", meta(*rich, compact = true, pending = "待同步"))
    assertEquals("", meta("tone" to "inbox", "meta" to "旧"))
    assertEquals("明天 · 工作", meta("meta" to " 明天 · 工作 "))
    assertEquals("明天", meta("meta" to "明天 · 工作", compact = true))
  }

  /**
   * The title shows completed/total from the habit block. A completed item gets a check prefix and
   * no button. h1 shows +1 with a description naming the habit, while h2, which has no target or
   * progress, shows a checkbox.
   */
  @Test fun habitIncrementButton() {
    val habit = items(
      obj("id" to "h1", "title" to "跑步", "target" to 3, "actionable" to true, "action" to "increment-habit", "progress" to "1/3"),
      obj("id" to "h2", "title" to "读书", "actionable" to true, "action" to "increment-habit"),
      obj("id" to "h3", "title" to "冥想", "completed" to true, "actionable" to true, "action" to "complete-task"),
    ).put("completed", 1).put("total", 3)
    val id = show(DoStackHabitWidgetProvider::class.java, home("habit" to habit))
    assertEquals("习惯 1/3", id.text(R.id.dostack_habit_title))
    assertEquals(listOf("跑步", "读书", "✓  冥想"),
      listOf(R.id.dostack_habit_row_title_1, R.id.dostack_habit_row_title_2, R.id.dostack_habit_row_title_3).map { id.text(it) })
    assertEquals(listOf("+1", "□"), listOf(R.id.dostack_habit_row_action_1, R.id.dostack_habit_row_action_2).map { id.text(it) })
    assertEquals("增加一次跑步", TestHost.find<View>(id, R.id.dostack_habit_row_action_1).contentDescription)
    assertEquals(false, id.shown(R.id.dostack_habit_row_action_3))
  }

  /**
   * Countdown meta joins the relative text and the type. With no countdown data at height 80, a
   * layout without a second row shows the empty message.
   */
  @Test fun countdownRows() {
    val list = items(obj("title" to "生日", "relative" to "3天后", "type" to "纪念日"))
    val id = show(DoStackCountdownWidgetProvider::class.java, home("countdown" to list))
    assertEquals(listOf("生日", "3天后 · 纪念日"), listOf(R.id.dostack_countdown_row_title_1, R.id.dostack_countdown_row_meta_1).map { id.text(it) })
    assertEquals(false, id.shown(R.id.dostack_countdown_row_2))
    val empty = show(DoStackCountdownWidgetProvider::class.java, home(), 80)
    assertEquals(false, empty.has(R.id.dostack_countdown_row_2))
    assertEquals("还没有倒数日", empty.text(R.id.dostack_countdown_row_title_1))
  }

  /**
   * Forecast rows show month/day, symbol, condition, max/min and rain chance. A day with no data
   * falls back to a cloud symbol and dashes. When available is false, the city stays and the rest
   * becomes placeholders plus a refresh prompt.
   */
  @Test fun weatherCurrentDailyAndPlaceholders() {
    val daily = JSONArray().put(obj("date" to "2025-03-07", "symbol" to "☀", "condition" to "晴", "tempMax" to 24, "tempMin" to 15,
      "precipProbability" to 40)).put(obj("date" to "2025-03-08"))
    val weather = obj("available" to true, "city" to "上海", "symbol" to "☀", "temp" to 21, "condition" to "晴",
      "tempMin" to 15, "tempMax" to 24, "humidity" to 60, "daily" to daily)
    val ids = listOf(R.id.dostack_weather_city, R.id.dostack_weather_symbol, R.id.dostack_weather_temp, R.id.dostack_weather_summary,
      R.id.dostack_weather_forecast_1, R.id.dostack_weather_forecast_2)
    val id = show(DoStackWeatherWidgetProvider::class.java, home("weather" to weather))
    assertEquals(listOf("上海", "☀", "21°", "晴 · 15° / 24° · 湿度 60%", "3/7   ☀  晴   24° / 15° · 降雨 40%", "3/8   ☁     --"),
      ids.map { id.text(it) })
    assertEquals(false, id.shown(R.id.dostack_weather_forecast_3))
    val off = show(DoStackWeatherWidgetProvider::class.java, home("weather" to weather.put("available", false)), 100)
    assertEquals(listOf("上海", "☁", "--", "打开 DoStack 刷新天气"), ids.take(4).map { off.text(it) })
  }

  @Test fun todayOverviewCompactAndDetail() {
    val snapshot = home(
      "weather" to obj("available" to true, "symbol" to "☀", "condition" to "晴", "temp" to 21),
      "todo" to items(todo("买牛奶"), todo("交房租")),
      "habit" to obj("completed" to 1, "total" to 3),
      "countdown" to items(obj("title" to "生日", "relative" to "3天后")),
    )
    val events = JSONArray().put(obj("id" to "e1", "title" to "晨会", "time" to "09:00")).put(obj("title" to "午饭", "time" to "12:00"))
    TestHost.storeCalendar(TestHost.calendar("todayEvents" to events))
    // Month and day are parsed as integers, so the expected header has no leading zeros.
    val (_, m, d) = today().split("-").map { it.toInt() }
    val compact = show(DoStackTodayCompactWidgetProvider::class.java, snapshot)
    assertEquals(listOf("今天 · ${m}月${d}日", "☀ 晴 21°", "09:00", "晨会", "待办 2", "买牛奶", "习惯 1/3"), TestHost.texts(compact))
    val detail = show(DoStackTodayDetailWidgetProvider::class.java, null)
    val detailIds = listOf(R.id.dostack_overview_event_title_2, R.id.dostack_overview_todo_title_2, R.id.dostack_overview_countdown)
    assertEquals(listOf("午饭", "交房租", "生日 · 3天后"), detailIds.map { detail.text(it) })
    assertEquals(false, detail.shown(R.id.dostack_overview_todo_row_3))
    // A calendar snapshot whose scope is account: with nothing after it replaces the first event
    // with an initialise prompt. A stale home snapshot leaves only the header and the refresh
    // prompt.
    TestHost.storeCalendar(TestHost.calendar("todayEvents" to events, "storageScopeId" to "account:"))
    val noScope = show(DoStackTodayCompactWidgetProvider::class.java, null)
    assertEquals(listOf("日程", "打开 DoStack 初始化"),
      listOf(R.id.dostack_overview_event_time_1, R.id.dostack_overview_event_title_1).map { noScope.text(it) })
    val unready = show(DoStackTodayDetailWidgetProvider::class.java, home(today = today(-1)))
    assertEquals(listOf("今天", "数据待刷新，点按打开 DoStack"), TestHost.texts(unready).filter { it.isNotEmpty() })
  }

  /**
   * Both quick-record layouts open the quick-add link with the button's type and an empty date
   * parameter.
   */
  @Test fun quickRecordButtonsOpenQuickAdd() {
    val buttons = mapOf(R.id.dostack_quick_todo to "todo", R.id.dostack_quick_event to "event",
      R.id.dostack_quick_finance to "finance", R.id.dostack_quick_countdown to "countdown")
    listOf(DoStackQuickRecordBarWidgetProvider::class.java, DoStackQuickRecordGridWidgetProvider::class.java).forEach { provider ->
      val id = show(provider, null)
      buttons.forEach { (button, type) ->
        TestHost.find<View>(id, button).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals("dostack://quick-add?type=$type&date=", started.data.toString())
      }
    }
  }

  @Test fun failingRenderShowsFallback() {
    val id = show(DoStackTodoWidgetProvider::class.java, home())
    // render catches the thrown exception, draws a single error message and records the
    // exception's simple class name under lastError.
    WidgetUpdateGuard.render(app, id) { throw IllegalStateException("boom") }
    assertEquals(listOf("组件更新失败，请打开 DoStack 重试"), TestHost.texts(id))
    val health = app.getSharedPreferences("dostack_widget_health", Context.MODE_PRIVATE)
    assertEquals("IllegalStateException", health.getString("lastError", null))
  }

  /**
   * Classified against noon today. generatedAt 4 minutes ahead is ready but 6 minutes ahead is
   * stale. 11 hours old is ready, while 13 and 25 hours old are stale. A today one day back is
   * also stale.
   */
  @Test fun classifyHomeSnapshot() {
    val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }.timeInMillis
    val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(noon)
    fun at(offset: Long, vararg f: Pair<String, Any>) =
      HomeWidgetStore.classify(home(today = day).put("generatedAt", generatedAt(noon + offset)).apply {
        f.forEach { put(it.first, it.second) }
      }, noon).status
    val hour = 3_600_000L
    assertEquals(READY, at(0))
    assertEquals(READY, at(-11 * hour, "storageScopeId" to "guest"))
    assertEquals(READY, at(4 * 60_000L))
    assertEquals(STALE, at(6 * 60_000L))
    assertEquals(STALE, at(-13 * hour))
    assertEquals(STALE, at(-25 * hour))
    assertEquals(STALE, at(0, "today" to SimpleDateFormat("yyyy-MM-dd", Locale.US).format(noon - 24 * hour)))
    // Malformed fields give UNINITIALIZED rather than STALE. Examples: version 1 or a text
    // version, scope account: with nothing after it, a user: prefix, a 257-character scope,
    // impossible or unpadded dates, and a generatedAt without milliseconds or empty. A
    // 256-character scope still passes.
    val uninit = listOf("version" to 1, "version" to "x", "storageScopeId" to "account:", "storageScopeId" to "user:1",
      "storageScopeId" to "account:" + "x".repeat(249), "today" to "2024-02-30", "today" to "2024-3-05",
      "generatedAt" to generatedAt(noon).replace(Regex("""\.\d{3}"""), ""), "generatedAt" to "")
    assertEquals(uninit.map { UNINITIALIZED }, uninit.map { at(0, it) })
    assertEquals(READY, at(0, "storageScopeId" to "account:" + "x".repeat(248)))
    // classify called without an explicit time still reports the refresh message for yesterday's
    // data.
    assertEquals("数据待刷新，点按打开 DoStack", HomeWidgetStore.classify(home(today = today(-1))).message)
  }
}

/*
 * Renders the calendar home-screen widgets under Robolectric. Each test stores a calendar snapshot
 * through TestHost, places a provider at a given size and inflates its views. It then checks which
 * layout appears and what text it shows. The adaptive provider picks the day, week or month layout
 * from its size, while each preset provider keeps one layout. Every provider switches to a status
 * layout for uninitialised or stale snapshots. CalendarMonthCells.bind is checked separately for
 * the text and accessibility description of one grid cell.
 */
package expo.modules.dostackcalendarwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import expo.modules.dostackcalendarwidget.TestHost.app
import expo.modules.dostackcalendarwidget.TestHost.calendar
import expo.modules.dostackcalendarwidget.TestHost.generatedAt
import expo.modules.dostackcalendarwidget.TestHost.today
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarWidgetsTest {
  private val adaptive = DoStackCalendarWidgetProvider::class.java

  /**
   * Builds an event for today whose id equals its title. A start time fills both startTime and
   * time, and any extra pairs are copied in.
   */
  private fun ev(title: String, start: String = "", vararg more: Pair<String, Any>) =
    JSONObject().put("id", title).put("title", title).put("date", today()).apply {
      if (start.isNotEmpty()) put("startTime", start).put("time", start)
      more.forEach { put(it.first, it.second) }
    }

  /**
   * Fills a snapshot with a header, one timed event, seven week cells and 42 month cells (six rows
   * of seven). The first inMonth cells belong to the month, and day numbers wrap after 31.
   */
  private fun full(snapshot: JSONObject = calendar(), inMonth: Int = 31) = snapshot.put("todayDay", 7).put("todayMonth", "三月")
    .put("todayWeekday", "星期五").put("monthTitle", "2025年3月")
    .put("todayEvents", JSONArray().put(ev("晨会", "09:00", "endTime" to "10:00")))
    .put("weekDays", JSONArray((0 until 7).map { JSONObject().put("weekday", "一").put("day", it + 1) }))
    .put("monthDays", JSONArray((0 until 42).map { JSONObject().put("day", it % 31 + 1).put("inMonth", it < inMonth) }))

  /**
   * Stores the snapshot, places the provider at w by h and returns its rendered view.
   */
  private fun show(provider: Class<out AppWidgetProvider>, snapshot: JSONObject, w: Int = 250, h: Int = 280): View {
    TestHost.storeCalendar(snapshot)
    return TestHost.view(TestHost.place(provider, w, h))
  }

  private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
  private fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

  /**
   * Names the layout by a marker view that only that layout has. Otherwise it returns the status
   * title, so status cases compare against their message text.
   */
  private fun layoutOf(view: View) = when {
    view.findViewById<View>(R.id.dostack_widget_day_number) != null -> "day"
    view.findViewById<View>(R.id.dostack_widget_week_day_0) != null -> "week"
    view.findViewById<View>(R.id.dostack_widget_month_title) != null -> "month"
    else -> view.text(R.id.dostack_widget_status_title)
  }

  @Test fun adaptiveFollowsSizeAndShowsStatus() {
    val day = show(adaptive, full(), 150, 110)
    assertEquals("day", layoutOf(day))
    // The weekday is shown in a shorter form than the snapshot's todayWeekday string.
    assertEquals(listOf("7", "三月", "周五"), listOf(R.id.dostack_widget_day_number, R.id.dostack_widget_day_month,
      R.id.dostack_widget_day_weekday).map { day.text(it) })
    assertEquals("晨会", day.text(R.id.dostack_widget_event_title_1))
    val week = show(adaptive, full(), 250, 110)
    assertEquals("week", layoutOf(week))
    assertEquals("一\n1", week.text(R.id.dostack_widget_week_day_0))
    val month = show(adaptive, full(), 250, 280)
    assertEquals("2025年3月", month.text(R.id.dostack_widget_month_title))
    // With 31 in-month cells, row 4 (cells 28 to 34) still holds days 29 to 31 and is shown. Row 5
    // (cells 35 to 41) lies wholly outside the month and is hidden, though its last cell still has
    // one child.
    assertEquals(1, month.findViewById<ViewGroup>(R.id.dostack_widget_month_day_41)!!.childCount)
    assertTrue(month.shown(R.id.dostack_widget_month_grid_row_4))
    assertTrue(!month.shown(R.id.dostack_widget_month_grid_row_5))
    // An empty snapshot shows the uninitialised status with its body. Yesterday's snapshot shows
    // the stale status without a body.
    val uninit = show(adaptive, JSONObject(), 250, 280)
    assertEquals("打开 DoStack 初始化", layoutOf(uninit))
    assertTrue(uninit.shown(R.id.dostack_widget_status_body))
    val stale = show(adaptive, full(calendar(today = today(-1))), 250, 110)
    assertEquals("数据待刷新", layoutOf(stale))
    assertTrue(!stale.shown(R.id.dostack_widget_status_body))
  }

  @Test fun presetsKeepTheirSize() {
    // Preset providers ignore the placed size but still switch to the stale status.
    assertEquals("day", layoutOf(show(DoStackCalendarDayWidgetProvider::class.java, full(), 250, 280)))
    assertEquals("week", layoutOf(show(DoStackCalendarWeekWidgetProvider::class.java, full(), 150, 280)))
    assertEquals("month", layoutOf(show(DoStackCalendarMonthWidgetProvider::class.java, full(), 150, 110)))
    assertEquals("数据待刷新", layoutOf(show(DoStackCalendarDayWidgetProvider::class.java, full(calendar(today = today(-1))))))
  }

  @Test fun calendarSnapshotStates() {
    val now = System.currentTimeMillis()
    val ready = "ready"
    val stale = "数据待刷新"
    val uninit = "打开 DoStack 初始化"
    // generatedAt may omit milliseconds. A snapshot goes stale when it is 25 hours old or 10
    // minutes in the future. A wrong version, an empty today or an unparsable timestamp counts as
    // uninitialised.
    val cases = listOf(
      calendar() to ready,
      calendar("generatedAt" to generatedAt().replace(Regex("""\.\d{3}"""), "")) to ready,
      calendar(today = today(-1)) to stale,
      calendar("generatedAt" to generatedAt(now - 25 * 3_600_000L)) to stale,
      calendar("generatedAt" to generatedAt(now + 10 * 60_000L)) to stale,
      calendar("version" to 2) to uninit,
      calendar(today = "") to uninit,
      calendar("generatedAt" to "yesterday") to uninit,
    )
    cases.forEachIndexed { i, (snapshot, state) ->
      val adaptiveState = layoutOf(show(adaptive, snapshot, 150, 110)).let { if (it == "day") ready else it }
      assertEquals("adaptive case $i", state, adaptiveState)
      val large = show(DoStackLargeMonthWidgetProvider::class.java, snapshot)
      val largeState = if (large.shown(R.id.dostack_large_month_grid)) ready else large.text(R.id.dostack_large_month_status)
      // The large widget's status has a second line and different uninitialised wording. So only
      // the first line is compared, after mapping that wording.
      assertEquals("large case $i", state, largeState.substringBefore("\n").replace("尚未初始化", uninit))
    }
    // An impossible calendar day in today counts as uninitialised.
    assertEquals(uninit, layoutOf(show(adaptive, calendar(today = "2024-02-30"), 150, 110)))
  }

  @Test fun largeMonthGrid() {
    val large = DoStackLargeMonthWidgetProvider::class.java
    // With 36 in-month cells, cell 35 reaches row 5, so all six rows show. With 28, rows 4 and 5
    // hold no month days and are hidden.
    val view = show(large, full(inMonth = 36), 300, 300)
    assertEquals("2025年3月", view.text(R.id.dostack_large_month_title))
    assertTrue(!view.shown(R.id.dostack_large_month_status))
    val rowIds = listOf(R.id.dostack_large_month_grid_row_0, R.id.dostack_large_month_grid_row_1, R.id.dostack_large_month_grid_row_2,
      R.id.dostack_large_month_grid_row_3, R.id.dostack_large_month_grid_row_4, R.id.dostack_large_month_grid_row_5)
    assertEquals(List(6) { true }, rowIds.map { view.shown(it) })
    val short = show(large, full(inMonth = 28))
    assertEquals(List(6) { it < 4 }, rowIds.map { short.shown(it) })
    // A large cell carries a day number and an annotation view.
    val first = view.findViewById<ViewGroup>(R.id.dostack_large_month_day_0)!!
    assertEquals("1", first.text(R.id.dostack_month_number))
    assertNotNull(first.findViewById(R.id.dostack_month_annotation))
    assertEquals(1, view.findViewById<ViewGroup>(R.id.dostack_large_month_day_41)!!.childCount)
    val stale = show(large, full(calendar(today = today(-1))))
    assertTrue(!stale.shown(R.id.dostack_large_month_grid))
    assertEquals("数据待刷新\n点按打开 DoStack", stale.text(R.id.dostack_large_month_status))
  }

  @Test fun dayClockShowsTodayAndFollowsUpdateSnapshot() {
    val clock = DoStackDayClockWidgetProvider::class.java
    TestHost.storeCalendar(JSONObject())
    val id = TestHost.place(clock)
    assertEquals("打开 DoStack 初始化", TestHost.find<TextView>(id, R.id.dostack_day_clock_summary).text.toString())
    val events = JSONArray().put(ev("晨会", "09:00", "endTime" to "10:00")).put(ev("年会", "", "allDay" to true))
      .put(ev("晚饭", "18:30", "endTime" to "19:30"))
    val module = TestHost.module(DoStackCalendarWidgetModule())
    // updateSnapshot on the module redraws the clock widget that is already placed.
    module.call("updateSnapshot", calendar("todayEvents" to events).toString())
    val view = TestHost.view(id)
    // The title follows the device's current date in Chinese locale format, not a value from the
    // snapshot.
    assertEquals(SimpleDateFormat("M月d日 EEE", Locale.CHINA).format(Date()), view.text(R.id.dostack_day_clock_title))
    // Timed and all-day events are counted separately. Rows keep the input order and label the
    // all-day event in place of a time.
    assertEquals("2 个定时日程", view.text(R.id.dostack_day_clock_summary))
    assertEquals("1 个全天", view.text(R.id.dostack_day_clock_all_day_summary))
    assertEquals(listOf("09:00", "晨会", "全天", "年会", "18:30", "晚饭"), listOf(
      R.id.dostack_day_clock_time_1, R.id.dostack_day_clock_event_1, R.id.dostack_day_clock_time_2,
      R.id.dostack_day_clock_event_2, R.id.dostack_day_clock_time_3, R.id.dostack_day_clock_event_3,
    ).map { view.text(it) })
    assertTrue(view.findViewById<ImageView>(R.id.dostack_day_clock_dial)!!.drawable is BitmapDrawable)
    // A stale snapshot hides the event rows and the all-day summary.
    module.call("updateSnapshot", calendar("todayEvents" to events, today = today(-1)).toString())
    val stale = TestHost.view(id)
    assertEquals("数据待刷新，点按打开 DoStack", stale.text(R.id.dostack_day_clock_summary))
    assertTrue(!stale.shown(R.id.dostack_day_clock_row_1) && !stale.shown(R.id.dostack_day_clock_all_day_summary))
  }

  /**
   * Binds one month cell to RemoteViews with an immutable PendingIntent and applies them into a
   * real View.
   */
  private fun cell(day: JSONObject, large: Boolean, showEvents: Boolean = true): View = TestHost.apply(
    CalendarMonthCells.bind(app, day, large, false,
      PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE), showEvents)
  )

  @Test fun monthCellsBind() {
    // Previews are trimmed, inner whitespace is collapsed and blank ones are dropped. The last
    // line prefixes the remaining count: 5 events minus 2 shown gives +3.
    val day = JSONObject().put("date", "2025-03-05").put("day", 5).put("inMonth", true).put("badge", "休")
      .put("annotation", "初六").put("eventCount", 5)
      .put("eventPreviews", JSONArray(listOf("  Team\n sync ", " ", "B", "C")))
    val large = cell(day, true)
    assertEquals(listOf("5", "休", "初六", "Team sync", "+3 B"), TestHost.texts(large))
    assertEquals("2025-03-05，初六，休，5项日程", large.findViewById<View>(R.id.dostack_month_cell)!!.contentDescription)
    // When the preview list is empty the single eventPreview is used: 3 events minus 1 shown gives
    // +2.
    val small = cell(JSONObject(day.toString()).put("eventPreviews", JSONArray()).put("eventPreview", " Solo ")
      .put("eventCount", 3), false)
    assertEquals(listOf("5", "休", "+2 Solo"), TestHost.texts(small))
    // With showEvents false, only the day number and badge remain.
    assertEquals(listOf("5", "休"), TestHost.texts(cell(day, false, showEvents = false)))
    // Without inMonth the cell drops its preview and shows an empty badge text, and its
    // description leaves out the badge.
    val outside = cell(JSONObject().put("date", "2025-04-01").put("day", 1).put("badge", "班")
      .put("eventPreview", "X").put("eventCount", 1), true)
    assertEquals(listOf("1", ""), TestHost.texts(outside))
    assertEquals("2025-04-01，1项日程", outside.findViewById<View>(R.id.dostack_month_cell)!!.contentDescription)
  }
}

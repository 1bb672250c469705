package expo.modules.dostackcalendarwidget

import android.app.AlarmManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import com.facebook.react.ReactApplication
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetRefreshTest {
  private val app get() = TestHost.app
  private val manager get() = app.getSystemService(AlarmManager::class.java)!!
  private val alarms get() = shadowOf(manager)
  private val jobs get() = app.getSystemService(JobScheduler::class.java)!!

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Uses the default locale and time zone, so deadlines are written in the same local time that
   * midnight() is computed in.
   */
  private fun fmt(pattern: String, ms: Long) = SimpleDateFormat(pattern).format(Date(ms))

  /**
   * Deadlines are written only to the minute, and the id is derived from the timestamp.
   */
  private fun todo(ms: Long, title: String = "交报告") = JSONObject().put("id", "d$ms").put("title", title)
    .put("deadlineDate", fmt("yyyy-MM-dd", ms)).put("deadlineTime", fmt("HH:mm", ms))

  private fun storeTodos(vararg items: JSONObject) = TestHost.storeHome(TestHost.home("todo" to TestHost.items(*items)))

  private fun midnight() = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_YEAR, 1)
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
  }.timeInMillis

  /**
   * Expected trigger: a deadline today gives the next whole minute after it, capped at midnight,
   * and any other day gives midnight. For example, 10:05:30.250 gives 10:06:00.000.
   */
  private fun after(deadline: Long) =
    if (fmt("yyyy-MM-dd", deadline) == TestHost.today()) minOf(deadline - deadline % 60_000 + 60_000, midnight()) else midnight()

  /**
   * Only alarms whose PendingIntent targets the semantic refresh receiver count, so other alarms
   * the app sets are ignored.
   */
  private fun refreshAlarms() = alarms.scheduledAlarms.filter {
    shadowOf(it.operation).savedIntent.component?.className == DoStackWidgetSemanticRefreshReceiver::class.java.name
  }

  /**
   * single() also asserts that exactly one refresh alarm is set.
   */
  private fun refreshAt() = refreshAlarms().single().also { assertEquals(AlarmManager.RTC, it.getType()) }.triggerAtMs

  /**
   * Compares the drawable resource row 1's background was created from, which shows how the row is
   * styled.
   */
  private fun rowBackground(id: Int) = shadowOf(TestHost.find<View>(id, R.id.dostack_todo_row_1).background).createdFromResId

  private fun task() = HeadlessJsTaskContext.getInstance((app as ReactApplication).reactHost!!.currentReactContext!!)

  @Test
  fun deadlineAlarmRedrawsTheOverdueRowAndMovesToMidnight() {
    val now = System.currentTimeMillis()
    storeTodos(todo(now + 5 * 60_000))
    val id = TestHost.place(DoStackTodoWidgetProvider::class.java)
    assertEquals(after(now + 5 * 60_000), refreshAt())
    assertTrue(rowBackground(id) != R.drawable.dostack_todo_row_rose)
    storeTodos(todo(now - 60_000))
    val alarm = refreshAlarms().single()
    alarm.operation!!.send()
    idle()
    assertEquals(R.drawable.dostack_todo_row_rose, rowBackground(id))
    // After the redraw no deadline lies ahead, so the next refresh moves to midnight.
    assertEquals(midnight(), refreshAt())
    storeTodos(todo(now + 5 * 60_000))
    // A broadcast with another action reaches the receiver but changes nothing: the row stays rose
    // despite the new future deadline, and the alarm is unchanged.
    app.sendBroadcast(Intent(app, DoStackWidgetSemanticRefreshReceiver::class.java).setAction("expo.modules.dostackcalendarwidget.OTHER"))
    idle()
    assertEquals(R.drawable.dostack_todo_row_rose, rowBackground(id))
    assertEquals(midnight(), refreshAt())
  }

  @Test
  fun rebuildJobRunsTheHeadlessRefreshTask() {
    TestHost.storeHome(TestHost.home("lockscreen" to JSONObject(), today = TestHost.today(-1)))
    TestHost.storeCalendar(TestHost.calendar("refreshItems" to JSONArray()))
    TestHost.place(DoStackTodoWidgetProvider::class.java)
    // With a home snapshot dated yesterday, placing the widget leaves the rebuild job pending.
    assertNotNull(jobs.getPendingJob(20_261_009))
    val service = Robolectric.buildService(DoStackWidgetRefreshJobService::class.java).create().get()
    val params = JobParameters(null, "", 20_261_009, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
    // Returning true means the job keeps running until the headless task ends.
    assertTrue(service.onStartJob(params))
    idle()
    val (taskId, config) = task().runningTasks().entries.single()
    assertEquals("DoStackHomeWidgetAction", config.taskKey)
    assertEquals(true, config.data.toHashMap()["refreshWidgets"])
    assertFalse(shadowOf(service).isJobFinished)
    // A snapshot for today is stored before the task finishes, and with it the job ends without
    // asking for a reschedule.
    TestHost.storeHome(TestHost.home("lockscreen" to JSONObject()))
    task().finishTask(taskId)
    idle()
    assertTrue(shadowOf(service).isJobFinished)
    assertFalse(shadowOf(service).isRescheduleNeeded)
  }

  @Test
  fun bootAndClockChangesRedrawAndReschedule() {
    val id = TestHost.place(DoStackTodoWidgetProvider::class.java)
    val actions = listOf(
      Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_DATE_CHANGED,
      Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
    )
    actions.forEach { action ->
      refreshAlarms().forEach { manager.cancel(it.operation!!) }
      // The action name is used as the title, so finding it among the widget's texts shows this
      // broadcast caused a redraw.
      storeTodos(JSONObject().put("id", "t").put("title", action))
      app.sendBroadcast(Intent(action))
      idle()
      assertTrue(action, action in TestHost.texts(id))
      assertEquals(midnight(), refreshAt())
    }
    refreshAlarms().forEach { manager.cancel(it.operation!!) }
    storeTodos(JSONObject().put("id", "t").put("title", "其他"))
    // Screen-on, even sent explicitly to the boot receiver, neither redraws nor schedules.
    app.sendBroadcast(Intent(app, DoStackWidgetBootReceiver::class.java).setAction(Intent.ACTION_SCREEN_ON))
    idle()
    assertFalse("其他" in TestHost.texts(id))
    assertEquals(emptyList<Any>(), refreshAlarms())
  }

  @Test
  fun scheduleTakesMidnightOrAMinuteAfterTheEarliestDeadlineAhead() {
    val id = TestHost.place(DoStackTodoWidgetProvider::class.java)
    assertEquals(midnight(), refreshAt())
    val now = System.currentTimeMillis()
    val soon = now + 60_000
    // Mixes an overdue deadline, one tomorrow, times with seconds or a leading space, and two
    // ahead. The expected trigger comes from now + 3 minutes, so the malformed times are not taken
    // as deadlines.
    storeTodos(
      todo(now + 10 * 60_000), todo(now - 2 * 60_000), todo(soon + 86_400_000),
      todo(soon).put("deadlineTime", fmt("HH:mm:ss", soon)), todo(soon).put("deadlineTime", " " + fmt("HH:mm", soon)),
      todo(now + 3 * 60_000),
    )
    DoStackWidgetSemanticRefreshScheduler.schedule(app)
    assertEquals(after(now + 3 * 60_000), refreshAt())
    // Once the only widget id belongs to the quick-record provider, scheduling removes the refresh
    // alarm instead of setting one.
    shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, ComponentName(app, DoStackQuickRecordBarWidgetProvider::class.java))
    DoStackWidgetSemanticRefreshScheduler.schedule(app)
    assertEquals(emptyList<Any>(), refreshAlarms())
  }
}

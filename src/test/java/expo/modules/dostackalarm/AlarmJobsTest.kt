/*
 * Runs the alarm flow end to end under Robolectric. Tests call the module through TestHost and let
 * real time pass until plans are due, because the store reads System.currentTimeMillis. They then
 * deliver the shadow AlarmManager's alarms and start the ringing service or alarm page from the
 * captured intents. Finally they check the stored records, the notifications and the alarms still
 * set. Before each test notifications and exact alarms are granted; afterwards every built service
 * and page is destroyed and the default time zone is restored.
 */
package expo.modules.dostackalarm

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import expo.modules.dostackcalendarwidget.TestHost
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmJobsTest {
  private val app get() = TestHost.app
  private val manager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
  private val alarms get() = shadowOf(manager).scheduledAlarms
  private val module = TestHost.module(DoStackAlarmModule())
  private val zone = TimeZone.getDefault()
  /**
   * Every built controller is kept here so end() can destroy it after the test.
   */
  private val services = mutableListOf<ServiceController<DoStackAlarmService>>()
  private val pages = mutableListOf<ActivityController<DoStackAlarmActivity>>()

  @Before fun grant() {
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
  }

  @After fun end() {
    services.forEach { it.destroy() }
    pages.forEach { it.destroy() }
    TimeZone.setDefault(zone)
  }

  /**
   * With local = true the plan also carries its date and HH:mm in the default zone, split from
   * "yyyy-MM-dd HH:mm" at 10 and 11. That lets a zone change move the ring time.
   */
  private fun plan(key: String, at: Long, title: String = "起床", local: Boolean = false) = JSONObject()
    .put("key", key).put("sourceId", "s").put("title", title).put("body", "该出门了").put("timestamp", at)
    .put("sourceSignature", "sig").apply {
      if (local) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(at)).let {
        put("localDate", it.take(10)).put("localTime", it.substring(11))
      }
    }

  /**
   * The default source "s" with signature "sig" matches the sourceId and sourceSignature that
   * plan() writes.
   */
  private fun replace(vararg plans: JSONObject, sources: JSONArray = JSONArray().put(JSONObject().put("sourceId", "s").put("signature", "sig"))) =
    module.call("replaceAlarms", "account:test", JSONArray(plans.toList()).toString(), sources.toString())

  private fun records() = AlarmStore.read(app).records.associateBy { it.plan.key }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  // Plans due in a moment, then waits until they are due and delivers their alarms.
  private fun ring(vararg keys: String) {
    // The 700 ms lead keeps the plan in the future while replace runs; a plan already past would
    // be stored as missed, like "past" below. The 20 ms margin makes sure it is due when the alarm
    // is delivered.
    val at = System.currentTimeMillis() + 700
    replace(*keys.map { plan(it, at) }.toTypedArray())
    Thread.sleep(maxOf(0, at + 20 - System.currentTimeMillis()))
    // The loop walks a copy of the scheduled list while delivery runs.
    alarms.toList().forEach { shadowOf(manager).fireAlarm(it) }
    idle()
  }

  private fun service(): DoStackAlarmService {
    // This needs a service start requested earlier; the check confirms that the receiver started
    // the ringing service.
    val intent = shadowOf(app).nextStartedService
    assertEquals(DoStackAlarmService::class.java.name, intent.component!!.className)
    return Robolectric.buildService(DoStackAlarmService::class.java, intent).also { services += it }
      .create().startCommand(0, 1).get()
  }

  /**
   * Flattens a view tree depth-first, each parent before its children.
   */
  private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

  @Test fun replaceAlarmsSetsExactAlarmsAndExpandsSources() {
    val at = System.currentTimeMillis() + 60_000
    // The weekly source has weekdays 1 and 3; the checks below expect its rings to fall on Monday
    // and Wednesday.
    val weekly = JSONObject().put("sourceId", "w").put("signature", "v1").put("recurrence", JSONObject()
      .put("type", "weekly").put("anchorDate", TestHost.today()).put("weekdays", JSONArray(listOf(1, 3)))
      .put("templates", JSONArray().put(JSONObject().put("reminderKey", "r").put("localTime", "08:00")
        .put("title", "周会").put("body", ""))))
    val status = replace(plan("soon", at), plan("past", at - 120_000),
      sources = JSONArray().put(JSONObject().put("sourceId", "s").put("signature", "sig")).put(weekly))
    assertEquals(true, (status as Map<*, *>)["canSchedule"])
    // single() also proves that no other alarm was set for this time.
    val soon = alarms.single { it.triggerAtTime == at }
    assertEquals(AlarmManager.RTC_WAKEUP, soon.type)
    assertEquals(at, soon.alarmClockInfo!!.triggerTime)
    assertEquals("missed", records()["past"]!!.state)
    val weeks = records().values.filter { it.plan.sourceId == "w" }
    val days = weeks.map { Calendar.getInstance().apply { timeInMillis = it.ringAt }.get(Calendar.DAY_OF_WEEK) }
    assertEquals(setOf(Calendar.MONDAY, Calendar.WEDNESDAY), days.toSet())
    assertTrue(weeks.size > 4 && weeks.all { it.state == "scheduled" && it.ringAt > System.currentTimeMillis() - 60_000 })
    assertTrue(weeks.minOf { it.ringAt } < System.currentTimeMillis() + 7 * 86_400_000L)
    // The +1 is "soon": "past" is missed and gets no alarm.
    assertEquals(weeks.size + 1, alarms.size)
    assertThrows(IllegalArgumentException::class.java) { replace(plan("blank", at, title = " ")) }
    // The refused blank-title plan changed nothing; the stored keys are still those of the first
    // replace.
    assertEquals(setOf("soon", "past") + weeks.map { it.plan.key }, records().keys)
  }

  @Test fun statusSaysWhatBlocksScheduling() {
    assertEquals(mapOf("canSchedule" to true, "blockedReason" to "", "error" to ""), module.call("getAlarmStatus"))
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    // When exact alarms are denied, no alarm is set and the reason is stored as the error that
    // getAlarmStatus reports.
    val status = replace(plan("soon", System.currentTimeMillis() + 60_000)) as Map<*, *>
    assertEquals(false, status["canSchedule"])
    assertEquals("exact_alarm_denied", status["blockedReason"])
    assertTrue(alarms.isEmpty())
    assertEquals("exact_alarm_denied", (module.call("getAlarmStatus") as Map<*, *>)["error"])
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    // With both permissions denied, notifications_disabled is reported, because status checks
    // notifications first.
    assertEquals("notifications_disabled", (module.call("getAlarmStatus") as Map<*, *>)["blockedReason"])
  }

  @Test fun firedAlarmRingsInTheServiceUntilItsTimeout() {
    ring("a")
    val record = records()["a"]!!
    assertEquals("ringing", record.state)
    assertTrue(record.ringingSince >= record.ringAt)
    val service = service()
    val note = shadowOf(service).lastForegroundNotification
    assertEquals("起床", note.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("该出门了", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(listOf("停止", "稍后 5 分钟"), note.actions.map { it.title.toString() })
    // The ring timeout runs on the main looper, so idling it past MAX_RING_MS ends the ring
    // without a real wait.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlarmState.MAX_RING_MS + 1000))
    assertEquals("stopped", records()["a"]!!.state)
    assertTrue(shadowOf(service).isStoppedBySelf)
    // An alarm that fires once notifications are off ends at once, but its service, started as a
    // foreground service, still enters the foreground before it stops.
    val at = System.currentTimeMillis() + 700
    replace(plan("b", at))
    // Notifications are turned off only after replace, so the alarm is still set and only its
    // firing is affected.
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    Thread.sleep(maxOf(0, at + 20 - System.currentTimeMillis()))
    alarms.toList().forEach { shadowOf(manager).fireAlarm(it) }
    idle()
    val blocked = shadowOf(service().also { idle() })
    assertEquals("stopped", records()["b"]!!.state)
    assertTrue(blocked.lastForegroundNotificationId != 0 && blocked.isForegroundStopped && blocked.isStoppedBySelf)
  }

  @Test fun alarmPageShowsTheRingAndStopsOrSnoozes() {
    ring("a", "b")
    val shownPages = listOf("a", "b").map { key ->
      val record = records()[key]!!
      // The page is opened with the same intent the alarm clock's display PendingIntent would
      // send.
      val intent = shadowOf(AlarmStore.display(app, record)).savedIntent
      Robolectric.buildActivity(DoStackAlarmActivity::class.java, intent).also { pages += it }.setup().get()
    }
    val shown = views(shownPages[0].window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(records()["a"]!!.ringAt))
    assertTrue(shown.containsAll(listOf(time, "起床", "该出门了")))
    fun press(page: Activity, text: String) =
      views(page.window.decorView).first { (it as? Button)?.text == text }.performClick()
    press(shownPages[0], "停止闹钟")
    idle()
    assertEquals("stopped", records()["a"]!!.state)
    assertTrue(shownPages[0].isFinishing)
    val before = records()["b"]!!
    press(shownPages[1], "稍后 5 分钟")
    val snoozed = records()["b"]!!
    assertEquals("snoozed", snoozed.state)
    assertTrue(snoozed.generation != before.generation)
    // The lower bound leaves slack for the time spent between the snooze and this check.
    assertTrue(snoozed.ringAt - System.currentTimeMillis() in 295_000..AlarmState.SNOOZE_MS)
    // "a" was stopped, so the snoozed ring is the only alarm still set.
    assertEquals(listOf(snoozed.ringAt), alarms.map { it.triggerAtTime })
    assertTrue(shownPages[1].isFinishing)
  }

  @Test fun notificationActionsStopAndSnooze() {
    ring("a", "b")
    val service = service()
    // One ringing alarm is the service's foreground notification, and the other is posted
    // separately; both lists are searched.
    val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications +
      shadowOf(service).lastForegroundNotification
    fun act(key: String, index: Int) {
      val generation = records()[key]!!.generation
      // An action is matched by the generation its intent carries, which is what identifies the
      // record.
      notes.map { it.actions[index].actionIntent }.first { shadowOf(it).savedIntent.getStringExtra("generation") == generation }.send()
      idle()
    }
    fun generation(note: Notification) = shadowOf(note.actions[0].actionIntent).savedIntent.getStringExtra("generation")
    // This is the record shown in the service's foreground notification.
    val oldest = records().values.first { it.generation == generation(shadowOf(service).lastForegroundNotification) }.plan.key
    val other = if (oldest == "a") "b" else "a"
    act(oldest, 0)
    assertEquals("stopped", records()[oldest]!!.state)
    val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications + shadowOf(service).lastForegroundNotification
    // distinct() counts a notification only once when it appears both among the posted ones and as
    // the foreground one.
    assertEquals(1, shown.distinct().count { generation(it) == records()[other]!!.generation })
    // The service keeps running while one alarm is still ringing; snoozing the last one stops it.
    assertFalse(shadowOf(service).isStoppedBySelf)
    val old = records()[other]!!.generation
    act(other, 1)
    val snoozed = records()[other]!!
    assertEquals("snoozed", snoozed.state)
    assertTrue(snoozed.generation != old)
    assertEquals(listOf(snoozed.ringAt), alarms.map { it.triggerAtTime })
    assertTrue(snoozed.ringAt - System.currentTimeMillis() in 295_000..AlarmState.SNOOZE_MS)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test fun bootAndZoneChangesRestoreAlarms() {
    ring("rung")
    val at = System.currentTimeMillis() + 86_400_000L
    replace(plan("later", at, local = true), plan("fixed", at + 60_000))
    assertEquals("ringing", records()["rung"]!!.state)
    // The alarms are cancelled by hand, as a reboot would drop them.
    shadowOf(manager).scheduledAlarms.toList().forEach { manager.cancel(it.operation!!) }
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idle()
    // After boot the ringing record is stopped, and both pending plans are set again at their own
    // times.
    assertEquals("stopped", records()["rung"]!!.state)
    assertEquals(setOf(at, at + 60_000), alarms.map { it.triggerAtTime }.toSet())
    // The new zone's raw offset always differs from the default: Tokyo if the default is one hour
    // ahead of UTC, otherwise Paris.
    val other = if (zone.rawOffset == 3_600_000) "Asia/Tokyo" else "Europe/Paris"
    TimeZone.setDefault(TimeZone.getTimeZone(other))
    app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
    idle()
    val moved = records()["later"]!!
    // The local plan is recomputed from its localDate and localTime in the new zone. The
    // timestamp-only plan ends as missed, and the local plan's ring is the only alarm left set.
    assertEquals(AlarmState.localTimestamp(moved.plan, TimeZone.getTimeZone(other)), moved.ringAt)
    assertTrue(moved.ringAt != at)
    assertEquals("missed", records()["fixed"]!!.state)
    assertEquals(listOf(moved.ringAt), alarms.map { it.triggerAtTime })
    assertEquals("timezone_changed", AlarmStore.read(app).error)
  }
}

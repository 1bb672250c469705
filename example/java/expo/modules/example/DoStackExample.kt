package expo.modules.example

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import expo.modules.dostackalarm.DoStackAlarmModule
import expo.modules.dostackalarm.DoStackAlarmService
import expo.modules.dostackcalendarwidget.DoStackCalendarWidgetModule
import expo.modules.dostackcalendarwidget.R
import expo.modules.kotlin.AppContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource.toDataSource

/**
 * The hosts of this code, played once on three JSON files (system properties home, calendar and
 * alarms; the samples in example/ by default): the app's JavaScript calls the two modules,
 * the launcher places one widget of each provider, and the system delivers the alarms that are due.
 * Run with `mvn -B test -Pexample` (see the README). It is a run, not a test: it checks nothing.
 */
@RunWith(RobolectricTestRunner::class)
class DoStackExample {
  private val app = RuntimeEnvironment.getApplication()
  private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val widgets = DoStackCalendarWidgetModule().apply { appContext = AppContext(reactContext = app) }
  private val alarms = DoStackAlarmModule().apply { appContext = AppContext(reactContext = app) }

  @Test
  fun run() {
    // The user granted notifications and exact alarms when the app asked.
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    snapshots()
    launcher()
    // The alarms are set after the widgets are placed, so that their times count from here.
    setAlarms()
    system()
  }

  private fun file(name: String) = JSONObject(File(System.getProperty(name, "example/$name.json")).readText())

  /** The app's JavaScript: the snapshots, stamped with the run's own day and time. */
  private fun snapshots() {
    val now = Date()
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
    val generatedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(now)
    widgets.call("updateHomeSnapshot", file("home").put("today", today).put("generatedAt", generatedAt).toString())
    widgets.call("updateSnapshot", file("calendar").put("today", today).put("generatedAt", generatedAt).toString())
  }

  /** The app's JavaScript: the alarm plans and their sources. */
  private fun setAlarms() {
    println("\n== 闹钟 ==")
    val now = System.currentTimeMillis()
    val input = file("alarms")
    val plans = input.getJSONArray("plans")
    // A plan may give its time as minutes from now instead of a timestamp.
    for (index in 0 until plans.length()) {
      val plan = plans.getJSONObject(index)
      if (plan.has("inMinutes")) plan.put("timestamp", now + (plan.getDouble("inMinutes") * 60_000).toLong())
    }
    val status = alarms.call("replaceAlarms", input.getString("scopeKey"), plans.toString(), input.getJSONArray("sources").toString())
    println("replaceAlarms -> $status")
  }

  /** The launcher: one widget of each provider the manifest declares, and the texts each shows. */
  private fun launcher() {
    val manager = AppWidgetManager.getInstance(app)
    val providers = app.packageManager.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), 0)
    println("\n== 桌面组件 (${providers.size}) ==")
    for (info in providers) {
      @Suppress("UNCHECKED_CAST")
      val provider = Class.forName(info.activityInfo.name) as Class<out AppWidgetProvider>
      val id = shadowOf(manager).createWidget(provider, R.layout.dostack_calendar_widget_status)
      manager.updateAppWidgetOptions(id, Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 250)
      })
      provider.getDeclaredConstructor().newInstance().onUpdate(app, manager, intArrayOf(id))
      println("${provider.simpleName}: ${texts(shadowOf(manager).getViewFor(id)).joinToString(" | ")}")
    }
  }

  private fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString().replace("\n", " ")).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  /** The system: waits for the first alarm, delivers those due, starts the ringing service. */
  private fun system() {
    // The alarms are alarm clocks; the widgets' refresh alarm is a plain one.
    fun scheduled() = alarmManager.scheduledAlarms.filter { it.alarmClockInfo != null }
    val first = scheduled().minByOrNull { it.triggerAtMs } ?: return println("没有待响的闹钟")
    val wait = first.triggerAtMs - System.currentTimeMillis()
    if (wait > 120_000) {
      println("第一个闹钟在 ${wait / 1000} 秒后，不等待")
    } else {
      // Our code reads the real clock, so advancing it means waiting.
      println("等待 ${wait.coerceAtLeast(0) / 1000} 秒到第一个闹钟")
      Thread.sleep(wait.coerceAtLeast(0))
      scheduled().filter { it.triggerAtMs <= System.currentTimeMillis() }.forEach(alarmManager::fireAlarm)
      shadowOf(Looper.getMainLooper()).idle()
      // The device's alarm sound, which Robolectric's MediaPlayer plays only once it is declared.
      ShadowMediaPlayer.addMediaInfo(toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), MediaInfo())
      // The receiver started the ringing service once for each alarm; all starts go to one service.
      val started = generateSequence { shadowOf(app).nextStartedService }.toList()
      if (started.isNotEmpty()) {
        val service = Robolectric.buildService(DoStackAlarmService::class.java).create()
        started.forEachIndexed { index, intent -> service.withIntent(intent).startCommand(0, index + 1) }
        shadowOf(Looper.getMainLooper()).idle()
        // The service's foreground notification, then those of other alarms ringing at once.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach(::printNotification)
      }
    }
    records()
  }

  private fun printNotification(notification: Notification) {
    println("通知: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)} — " +
      "${notification.extras.getCharSequence(Notification.EXTRA_TEXT)} " +
      "[${notification.actions.orEmpty().joinToString(" / ") { it.title }}]")
  }

  private fun records() {
    println("getAlarmStatus -> ${alarms.call("getAlarmStatus")}")
    val snapshot = JSONObject(app.getSharedPreferences("dostack_alarm", Context.MODE_PRIVATE).getString("snapshot", "{}")!!)
    val records = snapshot.optJSONArray("records") ?: return
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    for (index in 0 until records.length()) {
      val record = records.getJSONObject(index)
      val plan = record.getJSONObject("plan")
      println("${plan.getString("key")}  ${plan.getString("title")}  ${record.getString("state")}  " +
        "响铃时间 ${time.format(Date(record.getLong("ringAt")))}")
    }
  }
}

/*
 * Keeps the alarm snapshot as JSON in SharedPreferences and sets the system alarms that follow it.
 * Every read-modify-write holds one lock, so the module, the receivers and the service never
 * overwrite each other's change.
 */
package expo.modules.dostackalarm

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone
import java.util.UUID

internal object AlarmStore {
  private const val PREFERENCES = "dostack_alarm"
  private const val SNAPSHOT = "snapshot"
  private const val FIRE = "expo.modules.dostackalarm.FIRE"
  private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
  private val lock = Any()

  private fun generation() = UUID.randomUUID().toString()

  // The pair an intent carries when its action is one of the given ones and neither part is blank.
  fun token(intent: Intent, actions: Set<String>): Pair<String, String>? {
    if (intent.action !in actions) return null
    val key = intent.getStringExtra("key")?.takeIf { it.isNotBlank() } ?: return null
    val generation = intent.getStringExtra("generation")?.takeIf { it.isNotBlank() } ?: return null
    return key to generation
  }

  // Unique to the three parts, so PendingIntents of different records or actions never replace each
  // other.
  fun uri(action: String, key: String, generation: String): Uri =
    Uri.Builder().scheme("dostack-alarm").authority(action).appendPath(key).appendPath(generation).build()

  // The stored record with this key and generation while it rings, else null.
  fun matches(context: Context, key: String, generation: String) =
    read(context).records.firstOrNull { it.plan.key == key && it.generation == generation && it.state == "ringing" }

  fun replace(context: Context, scopeKey: String, plans: List<AlarmPlan>, sources: Map<String, AlarmSource>) =
    update(context) { previous, now -> AlarmState.replace(previous, scopeKey, plans, sources, now, ::generation) }

  // Not rescheduled: the alarm that fired is already spent.
  fun fire(context: Context, key: String, generation: String): AlarmRecord? = synchronized(lock) {
    write(context, AlarmState.fire(read(context), key, generation, System.currentTimeMillis()))
    matches(context, key, generation)
  }

  fun finish(context: Context, key: String, generation: String, snooze: Boolean) {
    update(context) { previous, now -> AlarmState.finish(previous, key, generation, snooze, now, ::generation) }
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(tag(key, generation), 1)
    DoStackAlarmService.refreshRunning(context)
    DoStackAlarmActivity.refreshRunning()
  }

  // The system drops set alarms on reboot and update, so they are all set again.
  fun restore(context: Context, validateWindow: Boolean, preservePrecedingWake: Boolean) =
    update(context) { previous, now ->
      AlarmState.restore(previous, now, TimeZone.getDefault(), validateWindow, preservePrecedingWake)
    }

  fun recordError(context: Context, error: String) = synchronized(lock) {
    write(context, read(context).copy(error = error))
  }

  fun status(context: Context): Map<String, Any> {
    val notifications = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .areNotificationsEnabled()
    val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
    val reason = when {
      !notifications -> "notifications_disabled"
      !exact -> "exact_alarm_denied"
      else -> ""
    }
    return mapOf("canSchedule" to reason.isEmpty(), "blockedReason" to reason)
  }

  fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .createNotificationChannel(NotificationChannel("dostack_alarm_v1", "闹钟", NotificationManager.IMPORTANCE_HIGH))
  }

  fun notificationTag(record: AlarmRecord) = tag(record.plan.key, record.generation)

  private fun tag(key: String, generation: String) = "dostack_alarm:$key:$generation"

  fun display(context: Context, record: AlarmRecord): PendingIntent = PendingIntent.getActivity(
    context,
    0,
    intent(context, DoStackAlarmActivity::class.java, "expo.modules.dostackalarm.DISPLAY", record)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    FLAGS,
  )

  fun action(context: Context, record: AlarmRecord, action: String): PendingIntent =
    PendingIntent.getBroadcast(context, 0, intent(context, DoStackAlarmReceiver::class.java, action, record), FLAGS)

  private fun intent(context: Context, target: Class<*>, action: String, record: AlarmRecord) =
    Intent(context, target)
      .setAction(action)
      .setData(uri(action, record.plan.key, record.generation))
      .putExtra("key", record.plan.key)
      .putExtra("generation", record.generation)

  // Applies the change and refill, writes, then sets the alarms of pending records and cancels
  // those of records that left the pending states or took a new generation.
  private fun update(context: Context, change: (AlarmSnapshot, Long) -> AlarmSnapshot) = synchronized(lock) {
    val previous = read(context)
    val now = System.currentTimeMillis()
    val next = AlarmContinuation.refill(change(previous, now), now, TimeZone.getDefault(), ::generation)
    val status = status(context)
    // While scheduling is blocked nothing is set and the reason stays as the error.
    val blocked = status["canSchedule"] != true
    write(context, if (blocked) next.copy(error = status["blockedReason"] as String) else next)
    val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pending = next.records.filter { it.state in AlarmState.pendingStates }
    previous.records.filter { old ->
      old.state in AlarmState.pendingStates &&
        pending.none { it.plan.key == old.plan.key && it.generation == old.generation }
    }.forEach { manager.cancel(action(context, it, FIRE)) }
    if (!blocked) {
      pending.forEach {
        manager.setAlarmClock(AlarmManager.AlarmClockInfo(it.ringAt, display(context, it)), action(context, it, FIRE))
      }
    }
  }

  // Also reads the module's plans, whose keys are the same.
  fun plan(value: JSONObject) = AlarmPlan(
    value.getString("key"),
    value.getString("sourceId"),
    value.getString("title"),
    value.getString("body"),
    value.getLong("timestamp"),
    value.getString("sourceSignature"),
    value.optString("localDate"),
    value.optString("localTime"),
    value.optString("occurrenceDate"),
    value.optString("reminderKey"),
  )

  private fun planJson(plan: AlarmPlan) = JSONObject()
    .put("key", plan.key)
    .put("sourceId", plan.sourceId)
    .put("title", plan.title)
    .put("body", plan.body)
    .put("timestamp", plan.timestamp)
    .put("sourceSignature", plan.sourceSignature)
    .put("localDate", plan.localDate)
    .put("localTime", plan.localTime)
    .put("occurrenceDate", plan.occurrenceDate)
    .put("reminderKey", plan.reminderKey)

  // Nothing stored, or a value that does not read back, gives an empty snapshot.
  fun read(context: Context): AlarmSnapshot = synchronized(lock) {
    val encoded = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(SNAPSHOT, null)
      ?: return AlarmSnapshot()
    try {
      val value = JSONObject(encoded)
      val records = value.getJSONArray("records")
      val sources = value.getJSONArray("sources")
      AlarmSnapshot(
        value.getString("scopeKey"),
        (0 until records.length()).map {
          val item = records.getJSONObject(it)
          AlarmRecord(
            plan(item.getJSONObject("plan")),
            item.getString("generation"),
            item.getString("state"),
            item.getLong("ringAt"),
            item.getLong("ringingSince"),
          )
        },
        value.getString("error"),
        (0 until sources.length()).map { AlarmSourceCodec.read(sources.getJSONObject(it)) }.associateBy { it.sourceId },
        value.getString("zoneId"),
      )
    } catch (_: Exception) {
      AlarmSnapshot()
    }
  }

  private fun write(context: Context, snapshot: AlarmSnapshot) {
    val value = JSONObject()
      .put("scopeKey", snapshot.scopeKey)
      .put("error", snapshot.error)
      .put("zoneId", snapshot.zoneId)
      .put("records", JSONArray(snapshot.records.map {
        JSONObject()
          .put("plan", planJson(it.plan))
          .put("generation", it.generation)
          .put("state", it.state)
          .put("ringAt", it.ringAt)
          .put("ringingSince", it.ringingSince)
      }))
      .put("sources", JSONArray(snapshot.sources.values.map(AlarmSourceCodec::write)))
    // commit, not apply: a receiver's process may end as soon as it returns.
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(SNAPSHOT, value.toString()).commit()
  }
}

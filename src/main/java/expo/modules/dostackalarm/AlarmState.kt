/*
 * Pure state transitions over an AlarmSnapshot, each returning a new snapshot built with copy.
 * replace reconciles a fresh plan list against the previous records, fire moves a due pending
 * record to ringing or missed, and finish stops or snoozes a ringing one. restore re-projects
 * times after a zone change and settles records after a reboot. fire and finish match a record by
 * both key and generation and return the snapshot unchanged when nothing matches, so callbacks
 * carrying an older generation have no effect.
 */
package expo.modules.dostackalarm

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object AlarmState {
  /**
   * Grace window of two minutes: a pending record whose ringAt lies further in the past than this
   * becomes missed instead of ringing.
   */
  const val MAX_LATE_MS = 120_000L
  const val MAX_PLANS = 60
  const val MAX_RECORDS = 120
  const val MAX_RING_MS = 600_000L
  const val SNOOZE_MS = 300_000L
  /**
   * Seven days; replace keeps a stopped record that has left the plan list only while its plan
   * timestamp is within this span of now.
   */
  private const val TOMBSTONE_MS = 7L * 24L * 60L * 60L * 1000L
  val pendingStates = setOf("scheduled", "snoozed")
  val knownStates = pendingStates + setOf("ringing", "stopped", "missed")

  /**
   * Matches an occurrence even when the plan key changed; the empty checks apply to left only, so
   * plans without occurrence data never match.
   */
  fun sameOccurrence(left: AlarmPlan, right: AlarmPlan) =
    left.occurrenceDate.isNotEmpty() && left.reminderKey.isNotEmpty() &&
      left.sourceId == right.sourceId &&
      left.occurrenceDate == right.occurrenceDate &&
      left.reminderKey == right.reminderKey &&
      left.sourceSignature == right.sourceSignature

  fun validatePlan(plan: AlarmPlan) {
    require(plan.key.isNotBlank() && plan.key.length <= 256) { "invalid_alarm_key" }
    require(plan.sourceId.isNotBlank() && plan.sourceId.length <= 160) { "invalid_alarm_source" }
    require(plan.sourceSignature.isNotBlank() && plan.sourceSignature.length <= 128) {
      "invalid_alarm_signature"
    }
    require(plan.title.isNotBlank() && plan.title.length <= 160 &&
      plan.body.length <= 320) { "invalid_alarm_text" }
    require(plan.timestamp in 1L..253_402_300_799_000L) { "invalid_alarm_time" }
    // Since && binds tighter than ||, both local fields must be empty or both well-formed and a
    // real wall time, checked in UTC so the result does not depend on the device zone.
    require((plan.localDate.isEmpty() && plan.localTime.isEmpty()) ||
      plan.localDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) &&
        plan.localTime.matches(Regex("\\d{2}:\\d{2}")) &&
        localTimestamp(plan, TimeZone.getTimeZone("UTC")) != null) {
      "invalid_alarm_local_time"
    }
    require((plan.occurrenceDate.isEmpty() && plan.reminderKey.isEmpty()) ||
      (AlarmContinuation.day(plan.occurrenceDate) != null && plan.reminderKey.isNotBlank() &&
        plan.reminderKey.length <= 64)) { "invalid_alarm_occurrence" }
  }

  fun replace(
    previous: AlarmSnapshot,
    scopeKey: String,
    plans: List<AlarmPlan>,
    activeSources: Map<String, AlarmSource>,
    now: Long,
    generation: () -> String,
  ): AlarmSnapshot {
    // A different scope from the previous snapshot discards all earlier records (see existing
    // below).
    require(scopeKey.isNotBlank() && scopeKey.length <= 240) { "invalid_alarm_scope" }
    require(plans.size <= MAX_PLANS && plans.map { it.key }.toSet().size == plans.size) {
      "invalid_alarm_plan_count"
    }
    require(activeSources.size <= 256 && activeSources.all { it.key == it.value.sourceId }) {
      "invalid_alarm_active_sources"
    }
    activeSources.values.forEach(AlarmContinuation::validate)
    plans.forEach { plan ->
      validatePlan(plan)
      // A plan whose source is absent from activeSources yields null here, which never equals the
      // non-blank signature, so the call fails.
      require(activeSources[plan.sourceId]?.signatureAt(plan.occurrenceDate) == plan.sourceSignature) {
        "invalid_alarm_source_signature"
      }
    }
    val existing = if (previous.scopeKey == scopeKey) {
      previous.records.associateBy { it.plan.key }
    } else emptyMap()
    val desired = plans.map { plan ->
      val prior = existing[plan.key] ?: existing.values.firstOrNull { sameOccurrence(it.plan, plan) }
      // True when the plan equals the prior one except for its timestamp.
      val localChanged = plan.localDate.isNotEmpty() &&
        prior?.plan?.copy(timestamp = plan.timestamp) == plan
      // A fresh record with a new generation is made when nothing matches, when the content
      // changed for a different occurrence, or when restore had marked the prior one missed
      // because of a zone change; it is missed at once if its time is not after now.
      if (prior == null || !(prior.plan == plan || localChanged || sameOccurrence(prior.plan, plan)) ||
        prior.state == "missed" && previous.error == "timezone_changed"
      ) {
        AlarmRecord(
          plan,
          generation(),
          if (plan.timestamp <= now) "missed" else "scheduled",
          plan.timestamp,
        )
      } else {
        // Scheduled records follow the new timestamp; snoozed and ringing keep their ringAt.
        // Example: snoozed ringAt 1000, now 131000, lateness 130000 exceeds 120000, so missed.
        val ringAt = if (prior.state == "scheduled") plan.timestamp else prior.ringAt
        val state = if (prior.state in pendingStates && now - ringAt > MAX_LATE_MS) {
          "missed"
        } else prior.state
        prior.copy(plan = plan, state = state, ringAt = ringAt)
      }
    }
    val desiredKeys = desired.map { it.plan.key }.toSet()
    // Records no longer planned survive only while their source still carries the same signature
    // and they are ringing, snoozed within the grace window, or a recent stopped tombstone.
    val retained = existing.values.filter {
      it.plan.key !in desiredKeys && desired.none { desiredRecord ->
        sameOccurrence(it.plan, desiredRecord.plan)
      } &&
        activeSources[it.plan.sourceId]?.signatureAt(it.plan.occurrenceDate) ==
        it.plan.sourceSignature &&
        (it.state == "ringing" ||
          (it.state == "snoozed" && now - it.ringAt <= MAX_LATE_MS) ||
          (it.state == "stopped" && it.plan.timestamp >= now - TOMBSTONE_MS))
    }.sortedWith(
      compareBy<AlarmRecord> { if (it.state == "stopped") 1 else 0 }
        .thenByDescending { it.ringAt },
    ).take(MAX_RECORDS - desired.size)
    // zoneId stores the current default zone so restore can detect a later change.
    return AlarmSnapshot(scopeKey, desired + retained,
      sources = activeSources, zoneId = TimeZone.getDefault().id)
  }

  fun fire(
    previous: AlarmSnapshot,
    key: String,
    generation: String,
    now: Long,
  ): AlarmSnapshot {
    val current = previous.records.firstOrNull { it.plan.key == key && it.generation == generation }
      ?: return previous
    // An early callback leaves the snapshot unchanged.
    if (current.state !in pendingStates || now < current.ringAt) return previous
    // Example: ringAt 10000, now 140000, lateness 130000 exceeds 120000, so missed; at now 100000
    // it would ring.
    val next = if (now - current.ringAt > MAX_LATE_MS) {
      current.copy(state = "missed")
    } else current.copy(state = "ringing", ringingSince = now)
    return previous.copy(records = previous.records.map { if (it === current) next else it })
  }

  fun finish(
    previous: AlarmSnapshot,
    key: String,
    generation: String,
    snooze: Boolean,
    now: Long,
    nextGeneration: () -> String,
  ): AlarmSnapshot {
    val current = previous.records.firstOrNull {
      it.plan.key == key && it.generation == generation && it.state == "ringing"
    } ?: return previous
    val next = if (snooze) {
      // The new generation makes any pending fire for the old generation a no-op; the next ring is
      // five minutes out.
      current.copy(generation = nextGeneration(), state = "snoozed", ringAt = now + SNOOZE_MS, ringingSince = 0L)
    } else current.copy(state = "stopped", ringingSince = 0L)
    return previous.copy(records = previous.records.map { if (it === current) next else it })
  }

  fun restore(
    previous: AlarmSnapshot,
    now: Long,
    zone: TimeZone,
    timezoneChanged: Boolean,
    rebooted: Boolean,
  ): AlarmSnapshot {
    var invalidatedScheduled = false
    // A change counts if the caller says so or the stored zone differs from the given one.
    val timeZoneChanged = timezoneChanged ||
      previous.zoneId.isNotBlank() && previous.zoneId != zone.id
    val records = previous.records.map { record ->
      val adjusted = if (timeZoneChanged && record.plan.localDate.isNotEmpty()) {
        val projection = AlarmContinuation.projection(
          previous.sources[record.plan.sourceId],
          record.plan,
          zone,
        )
        /**
         * The source projection is used first, then the plan's wall time is reparsed in the new
         * zone.
         */
        val timestamp = projection?.timestamp ?: localTimestamp(record.plan, zone)
        if (timestamp == null) record.copy(state = "missed") else {
          val plan = projection ?: record.plan.copy(timestamp = timestamp)
          record.copy(
            plan = plan,
            ringAt = if (record.state == "scheduled") timestamp else record.ringAt,
          )
        }
      } else if (timeZoneChanged && record.state == "scheduled") {
        // Records without a wall time cannot be reprojected; flagging the error lets the next
        // replace rebuild them as fresh records.
        invalidatedScheduled = true
        record.copy(state = "missed")
      } else record
      when {
        // After a reboot a record cannot still be ringing, so it ends as stopped; unlike fire, any
        // pending record already due becomes missed with no grace window.
        rebooted && adjusted.state == "ringing" -> adjusted.copy(state = "stopped")
        adjusted.state in pendingStates && adjusted.ringAt <= now -> adjusted.copy(state = "missed")
        else -> adjusted
      }
    }
    return previous.copy(
      records = records,
      error = if (invalidatedScheduled) "timezone_changed" else "",
      zoneId = zone.id,
    )
  }

  /**
   * Any parse or format exception gives null, as does a wall time that fails the round-trip check.
   */
  fun localTimestamp(plan: AlarmPlan, zone: TimeZone): Long? = try {
    val raw = "${plan.localDate} ${plan.localTime}"
    val parser = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply {
      timeZone = zone
      isLenient = false
    }
    // Formatting back and comparing rejects wall times skipped by a forward shift, since the
    // formatted result differs from the input.
    val first = parser.parse(raw)?.takeIf { parser.format(it) == raw }?.time ?: return null
    // When the local time occurs twice around a backward offset shift, prefer the earlier instant.
    val drift = zone.getOffset(first - 36L * 60L * 60L * 1000L) -
      zone.getOffset(first)
    // Example: if the offset dropped from +2h to +1h, drift is 3600000; when first minus that
    // still formats to the same text, the earlier instant is returned.
    first - (drift.takeIf { it > 0 && parser.format(Date(first - it)) == raw } ?: 0)
  } catch (e: Exception) { null }
}

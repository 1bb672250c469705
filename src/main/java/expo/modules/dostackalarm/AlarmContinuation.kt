/*
 * Expands recurring alarm sources into concrete alarm plans and merges them into a stored snapshot
 * of alarm records. Dates are handled as UTC epoch-day numbers through day and date. weekday maps
 * those numbers to 0 for Sunday through 6 for Saturday. validate has to accept a source before
 * matches, count, nextDate and projection are called, because they unwrap parsed dates with !!.
 * plans walks nextDate from shortly before today and turns each occurrence's templates, or an
 * exception's templates, into plans through project; refill merges those plans with the pending
 * records it keeps, caps the result and fills the remaining room with history.
 */
package expo.modules.dostackalarm

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object AlarmContinuation {
  private const val DAY_MS = 86_400_000L
  fun day(date: String): Long? = runCatching {
    require(date.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
    // Strict parsing plus the round trip back to text accepts only exact calendar dates; midnight
    // UTC divides evenly, so 1970-01-02 gives 1.
    fmt().parse(date)?.takeIf { fmt().format(it) == date }?.time?.div(DAY_MS)
  }.getOrNull()

  private fun fmt() = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
  fun date(day: Long) = fmt().format(Date(day * DAY_MS))
  /**
   * Epoch day 0 was a Thursday, so (0 + 4) mod 7 = 4; floorMod keeps days before 1970 in 0..6.
   */
  private fun weekday(day: Long) = Math.floorMod(day + 4, 7).toInt()

  fun validate(source: AlarmSource) {
    require(source.sourceId.isNotBlank() && source.sourceId.length <= 160 && source.signature.isNotBlank() && source.signature.length <= 128)
    val rule = source.recurrence ?: return
    require(rule.type in setOf("once", "daily", "weekly", "weekdays", "biweekly")) { "unsupported_alarm_recurrence" }
    // Weekday numbers follow weekday, so 0 is Sunday and 1..5 are Monday to Friday.
    require(rule.interval in 1..365 && day(rule.anchorDate) != null && rule.weekdays.size <= 7 && rule.weekdays.distinct().size == rule.weekdays.size && rule.weekdays.all { it in 0..6 })
    require(rule.endMode in setOf("never", "onDate", "afterCount"))
    require(rule.endMode != "onDate" || (day(rule.endDate) != null && rule.endDate >= rule.anchorDate))
    require(rule.endMode != "afterCount" || rule.endCount in 1L..(1L shl 53) - 1)
    require(rule.templates.size <= 8 && rule.exceptions.size <= 128 && rule.exceptions.map { it.occurrenceDate }.distinct().size == rule.exceptions.size)
    // The key length is checked against a placeholder shaped like the key built in project, so a
    // real key cannot exceed 256 characters; each time is checked by resolving it on a fixed date
    // in UTC.
    fun templates(values: List<AlarmTemplate>) { require(values.size <= 8 && values.map { it.reminderKey }.distinct().size == values.size); values.forEach { item -> require(item.reminderKey.isNotBlank() && item.reminderKey.length <= 64 && item.dayOffset in -366..366 && "alarm:${source.sourceId}:YYYY-MM-DD:YYYY-MM-DD:HH:mm:${item.reminderKey}".length <= 256 && item.localTime.matches(Regex("\\d{2}:\\d{2}")) && AlarmState.localTimestamp(AlarmPlan("key", "source", "title", "", 1, "signature", "2026-01-01", item.localTime), TimeZone.getTimeZone("UTC")) != null && item.leadMinutes in 0..(366 * 24 * 60) && (item.targetLocalTime.isEmpty() || (item.targetLocalTime.matches(Regex("\\d{2}:\\d{2}")) && AlarmState.localTimestamp(AlarmPlan("key", "source", "title", "", 1, "signature", "2026-01-01", item.targetLocalTime), TimeZone.getTimeZone("UTC")) != null)) && item.title.isNotBlank() && item.title.length <= 160 && item.body.length <= 320) } }
    templates(rule.templates)
    rule.exceptions.forEach { item -> require(day(item.occurrenceDate) != null && item.signature.isNotBlank() && item.signature.length <= 128); templates(item.templates) }
  }

  /**
   * Weekly-style rules with no weekdays fall back to the anchor's own weekday.
   */
  private fun selected(rule: AlarmRecurrence) = rule.weekdays.ifEmpty { listOf(weekday(day(rule.anchorDate)!!)) }
  fun matches(rule: AlarmRecurrence, candidate: Long): Boolean {
    val anchor = day(rule.anchorDate)!!
    if (candidate < anchor || (rule.endMode == "onDate" && candidate > day(rule.endDate)!!)) return false
    val delta = candidate - anchor
    // (weekday(anchor) + 6) % 7 is the anchor's distance from Monday, so the else branch counts
    // Monday-based weeks since the anchor's week; with interval 2 and a Wednesday anchor, the next
    // Monday (delta 5) is week (5 + 2) / 7 = 1 and fails.
    val result = when (rule.type) {
      "once" -> candidate == anchor
      // Daily cadence is the anchor plus exact multiples of the interval,
      // optionally limited to the selected weekdays.
      "daily" -> delta % rule.interval == 0L && (rule.weekdays.isEmpty() || rule.weekdays.contains(weekday(candidate)))
      "weekdays" -> weekday(candidate) in 1..5
      else -> (delta + ((weekday(anchor) + 6) % 7)) / 7 % rule.interval == 0L && selected(rule).contains(weekday(candidate))
    }
    if (!result) return false
    // The count check runs only after the cadence matched, so the count includes the candidate
    // itself.
    return rule.endMode != "afterCount" || count(rule, candidate) <= rule.endCount
  }

  fun count(rule: AlarmRecurrence, candidate: Long): Long {
    val anchor = day(rule.anchorDate)!!
    if (candidate < anchor) return 0
    if (rule.type == "once") return 1
    if (rule.type == "daily") {
      val steps = (candidate - anchor) / rule.interval + 1
      // Weekdays of anchor + k * interval repeat every 7 steps, or every step when the interval is
      // a multiple of 7; with interval 2, a Monday anchor and weekdays [1], 10 steps give one full
      // cycle with 1 hit plus 3 leftover steps whose first is the anchor, total 2.
      val cycle = if (rule.interval % 7 == 0) 1 else 7
      val positive = (0 until cycle).count { rule.weekdays.isEmpty() || rule.weekdays.contains(weekday(anchor + it.toLong() * rule.interval)) }.toLong()
      var total = steps / cycle * positive
      repeat((steps % cycle).toInt()) { if (rule.weekdays.isEmpty() || rule.weekdays.contains(weekday(anchor + it.toLong() * rule.interval))) total += 1 }
      return total
    }
    if (rule.type == "weekdays") {
      val days = candidate - anchor + 1
      var total = days / 7 * 5
      // Full weeks add five each and the leftover days starting at the anchor are checked one by
      // one.
      repeat((days % 7).toInt()) { if (weekday(anchor + it) in 1..5) total += 1 }
      return total
    }
    // week is the Monday of the anchor's week; a selected day that falls before the anchor in that
    // week is pushed a full stride ahead, then hits every stride up to candidate are counted.
    val week = anchor - ((weekday(anchor) + 6) % 7)
    val stride = 7L * rule.interval
    return selected(rule).sumOf { selectedDay ->
      var first = week + ((selectedDay + 6) % 7)
      if (first < anchor) first += stride
      if (first > candidate) 0L else (candidate - first) / stride + 1
    }
  }

  // Returns the first occurrence on or after start, or null if there is none.
  fun nextDate(rule: AlarmRecurrence, start: Long): Long? {
    val anchor = day(rule.anchorDate)!!
    val lower = maxOf(start, anchor)
    val candidate = when (rule.type) {
      "once" -> if (lower == anchor) anchor else return null
      "daily" -> {
        // Rounds lower up to the next anchor + k * interval; anchor 10, interval 3 and lower 12
        // give 13.
        var day = anchor + ((lower - anchor + rule.interval - 1) / rule.interval) * rule.interval
        // Once a selected weekday is reached, the remaining iterations leave day unchanged; seven
        // steps cover every weekday the interval can reach.
        repeat(7) {
          // Probe at most seven steps for a selected weekday.
          if (rule.weekdays.isEmpty() || rule.weekdays.contains(weekday(day))) return@repeat
          day += rule.interval
        }
        if (rule.weekdays.isNotEmpty() && !rule.weekdays.contains(weekday(day))) return null
        day
      }
      "weekdays" -> generateSequence(lower) { it + 1 }.first { weekday(it) in 1..5 }
      else -> {
        val week = anchor - ((weekday(anchor) + 6) % 7)
        val stride = 7L * rule.interval
        // first is the stride index containing lower, never before the anchor's week; checking it
        // and the next stride covers each selected day once.
        var first = maxOf(0L, (lower - week) / stride)
        var found: Long? = null
        // Look at the current and the following stride.
        repeat(2) {
          if (found == null) found = selected(rule).map { week + first * stride + (it + 6) % 7 }.filter { it >= lower && it >= anchor }.minOrNull()
          first += 1
        }
        found ?: return null
      }
    }
    // matches applies the end date and end count that the cadence search ignores.
    return candidate.takeIf { matches(rule, it) }
  }
  private fun targetTimestamp(localDate: String, localTime: String, zone: TimeZone): Long? = runCatching {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply { timeZone = zone; isLenient = true }
    val text = "$localDate $localTime"
    val first = format.parse(text)?.time ?: return@runCatching null
    // If the offset 36 hours earlier was larger, the clock was turned back nearby and the wall
    // time may occur twice; shifting back by the difference and getting the same text picks the
    // earlier instant, otherwise the parsed instant is kept.
    val repeated = zone.getOffset(first - 36 * 60 * 60 * 1000L)
    val later = repeated - zone.getOffset(first)
    val shifted = first - later
    if (later > 0 && format.format(Date(shifted)) == text) shifted else first
  }.getOrNull()

  private fun project(source: AlarmSource, occurrence: Long, item: AlarmTemplate, signature: String, zone: TimeZone): AlarmPlan? {
    val date = date(occurrence + item.dayOffset)
    val targetTime = item.targetLocalTime.ifEmpty { item.localTime }
    // Without a target time, localTime on the offset day is used directly;
    // a target time is resolved with the zone's offset transitions in mind.
    val target = (if (item.targetLocalTime.isEmpty()) AlarmState.localTimestamp(AlarmPlan("key", "source", "title", "", 1, "signature", date, targetTime), zone) else targetTimestamp(date, targetTime, zone)) ?: return null
    // With a 60 minute lead on a 00:30 target the alarm lands on the previous day; the formatted
    // text is cut at the fixed positions of yyyy-MM-dd HH:mm.
    val local = target - item.leadMinutes.toLong() * 60_000
    val formatted = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply { timeZone = zone }.format(Date(local))
    // The key combines source, occurrence date, offset date, target time and reminderKey, which
    // refill uses to match plans across runs.
    return AlarmPlan("alarm:${source.sourceId}:${date(occurrence)}:$date:$targetTime:${item.reminderKey}", source.sourceId, item.title, item.body, local, signature, formatted.substring(0, 10), formatted.substring(11), date(occurrence), item.reminderKey)
  }

  // Rebuilds the plan of one occurrence from the source, using the templates
  // and signature of an exception on that date when there is one.
  fun projection(source: AlarmSource?, plan: AlarmPlan, zone: TimeZone): AlarmPlan? {
    val rule = source?.recurrence ?: return null
    val occurrence = day(plan.occurrenceDate) ?: return null
    // Returns null when the occurrence no longer fits the rule or its reminderKey is gone.
    if (!matches(rule, occurrence)) return null
    val exception = rule.exceptions.firstOrNull { it.occurrenceDate == plan.occurrenceDate }
    val template = (exception?.templates ?: rule.templates).firstOrNull { it.reminderKey == plan.reminderKey } ?: return null
    return project(source, occurrence, template, exception?.signature ?: source.signature, zone)
  }

  fun plans(source: AlarmSource, now: Long, zone: TimeZone, limit: Int = AlarmState.MAX_PLANS): List<AlarmPlan> {
    val rule = source.recurrence ?: return emptyList()
    val currentDay = day(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = zone }.format(Date(now)))!!
    // A template's alarm lands dayOffset plus floorDiv(time in minutes minus lead, 1440) days from
    // its occurrence; dayOffset 0, 00:30 and a 60 minute lead give -1.
    val minOffset = rule.templates.minOfOrNull { item -> item.targetLocalTime.ifEmpty { item.localTime }.let { item.dayOffset + Math.floorDiv(it.substring(0, 2).toInt() * 60 + it.substring(3).toInt() - item.leadMinutes, 1440) } } ?: 0
    val maxOffset = rule.templates.maxOfOrNull { item -> item.targetLocalTime.ifEmpty { item.localTime }.let { item.dayOffset + Math.floorDiv(it.substring(0, 2).toInt() * 60 + it.substring(3).toInt() - item.leadMinutes, 1440) } } ?: 0
    val planned = mutableListOf<AlarmPlan>()
    fun append(day: Long, items: List<AlarmTemplate>, signature: String) { items.mapNotNull { project(source, day, it, signature, zone) }.filter { it.timestamp > now }.forEach(planned::add) }
    // Exception dates are projected first with their own templates and signature, and the walk
    // below skips them.
    rule.exceptions.forEach { item -> day(item.occurrenceDate)!!.takeIf { matches(rule, it) }?.let { append(it, item.templates, item.signature) } }
    // Starting maxOffset + 1 days back reaches earlier occurrences whose alarms still fall after
    // now.
    var cursor = currentDay - maxOffset - 1
    val expandedLimit = limit * 8
    val exceptionLimit = rule.exceptions.size * 8
    var iterations = 0
    while (iterations < 430 + rule.exceptions.size && planned.size < expandedLimit + exceptionLimit) {
      val occurrence = nextDate(rule, cursor) ?: break
      // Stops before an occurrence whose alarms could fall after 9999-12-31.
      if (occurrence > day("9999-12-31")!! - minOffset) break
      if (rule.exceptions.none { it.occurrenceDate == date(occurrence) }) append(occurrence, rule.templates, source.signature)
      cursor = occurrence + 1
      iterations += 1
      // Once limit plans exist, the walk ends when occurrence passes currentDay - minOffset + 366;
      // gathering extra lets the final sort keep the earliest.
      if (planned.size >= limit && occurrence > currentDay - minOffset + 366) break
    }
    return planned.distinctBy { it.key }.sortedBy { it.timestamp }.take(limit)
  }

  fun refill(snapshot: AlarmSnapshot, now: Long, zone: TimeZone, generation: () -> String): AlarmSnapshot {
    val existing = snapshot.records.associateBy { it.plan.key }
    val desired = snapshot.sources.values.flatMap { plans(it, now, zone) }
    fun recordFor(plan: AlarmPlan): AlarmRecord? {
      val old = existing[plan.key]
      // A record is found by key first, else by AlarmState.sameOccurrence; a match outside the
      // pending states drops the plan, and an identical plan keeps its record and generation.
      val sameOccurrence = snapshot.records.firstOrNull { AlarmState.sameOccurrence(it.plan, plan) }
      val current = old ?: sameOccurrence
      if (current != null && current.state !in AlarmState.pendingStates) return null
      if (current?.plan == plan) return current
      return AlarmRecord(plan, generation(), "scheduled", plan.timestamp)
    }
    val pending = snapshot.records.filter { it.state in AlarmState.pendingStates && now - it.ringAt <= AlarmState.MAX_LATE_MS }.map { it.plan }
    // Pending plans come first, so on a shared key the stored plan wins the distinctBy.
    val schedulable = (pending + desired).distinctBy { it.key }.sortedBy { it.timestamp }.mapNotNull { recordFor(it) }
    // Snoozed records within the late window come first, then everything is ordered by ringAt and
    // capped at MAX_PLANS.
    val pendingRecords = (snapshot.records.filter { it.state == "snoozed" && now - it.ringAt <= AlarmState.MAX_LATE_MS } + schedulable).distinctBy { it.plan.key }.sortedBy { it.ringAt }.take(AlarmState.MAX_PLANS)
    // History keeps ringing records first, then the newest plans, in the room left under
    // MAX_RECORDS.
    val history = snapshot.records.filter { it.state !in AlarmState.pendingStates }.sortedWith(compareBy<AlarmRecord> { if (it.state == "ringing") 0 else 1 }.thenByDescending { it.plan.timestamp }).take(AlarmState.MAX_RECORDS - pendingRecords.size)
    return snapshot.copy(records = pendingRecords + history, zoneId = zone.id)
  }
}

/*
 * Tests the alarm rule engine under Robolectric. AlarmContinuation turns an AlarmRecurrence into
 * day matches, counts and concrete AlarmPlan timestamps in a given zone; the recurrence carries a
 * type, interval, weekdays, end mode, templates and per-day exceptions. AlarmState.replace and
 * AlarmContinuation.refill turn plans into AlarmRecord entries of an AlarmSnapshot, and fire,
 * finish and restore move records between scheduled, ringing, snoozed, stopped and missed. Every
 * test builds on the anchor day a, noon UTC on that day as now, and one active source "s" with
 * signature "sig". The gen counter hands out g1, g2 and so on, so an asserted generation shows
 * which call minted a new one.
 */
package expo.modules.dostackalarm

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmRulesTest {
  private val utc = TimeZone.getTimeZone("UTC")
  private val ny = TimeZone.getTimeZone("America/New_York")
  /**
   * a is a day number from AlarmContinuation.day, so a + 1 is the next calendar day. The Monday
   * rules below show a falls on weekday 1.
   */
  private val c = AlarmContinuation
  private val a = c.day("2026-03-02")!!
  private val now = at("2026-03-02 12:00")
  private val sources = mapOf("s" to AlarmSource("s", "sig"))
  /**
   * JUnit builds a fresh instance for each test method, so n restarts at zero and the first
   * generation minted in each test is g1.
   */
  private var n = 0
  private val gen = { "g${++n}" }

  /**
   * Parses a wall-clock minute in the given zone (UTC by default) into epoch milliseconds, so
   * expected instants are written the same way the rules read local times.
   */
  private fun at(text: String, zone: TimeZone = utc) =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply { timeZone = zone }.parse(text)!!.time

  /**
   * Arguments are positional: key, day offset, local time, title, empty body, target time and lead
   * minutes. Lead rings earlier than the local time, so 00:10 with lead 30 rings at 23:40 the
   * evening before.
   */
  private fun tpl(time: String = "08:00", key: String = "r", target: String = "", offset: Int = 0, lead: Int = 0, title: String = "提醒") =
    AlarmTemplate(key, offset, time, title, "", target, lead)

  /**
   * The defaults describe a daily series starting on a, with interval 1, no end and one 08:00
   * template.
   */
  private fun rule(
    type: String, anchor: String = "2026-03-02", interval: Int = 1, weekdays: List<Int> = emptyList(),
    end: String = "never", endDate: String = "", count: Long = 0, templates: List<AlarmTemplate> = listOf(tpl()),
    exceptions: List<AlarmException> = emptyList(),
  ) = AlarmRecurrence(type, interval, anchor, weekdays, end, endDate, count, templates, exceptions)

  /**
   * Wraps a rule in source s with the same signature as the active sources map, so plans built
   * from it pass the signature check in replace.
   */
  private fun src(rule: AlarmRecurrence) = AlarmSource("s", "sig", rule)

  /**
   * By default a plan rings one minute after now and has no local date or time, which makes it a
   * fixed instant rather than a wall-clock alarm.
   */
  private fun p(key: String = "k", ts: Long = now + 60_000, date: String = "", time: String = "") =
    AlarmPlan(key, "s", "起床", "", ts, "sig", date, time)

  /**
   * Uses the shared active sources and generator, so gen advances only when replace mints a
   * record.
   */
  private fun replace(previous: AlarmSnapshot, plans: List<AlarmPlan>, scope: String = "A", at: Long = now) =
    AlarmState.replace(previous, scope, plans, sources, at, gen)

  @Test fun recurrenceTypesMatchCountAndStep() {
    val once = rule("once")
    assertEquals(listOf(true, false), listOf(c.matches(once, a), c.matches(once, a + 1)))
    assertNull(c.nextDate(once, a + 1))
    assertEquals(1L, c.count(once, a + 30))
    // Interval 3 hits a, a+3 and a+6. So a+4 misses, the next date after it is a+6, and three
    // occurrences fall on or before a+7.
    val daily = rule("daily", interval = 3)
    assertEquals(listOf(true, false), listOf(c.matches(daily, a + 3), c.matches(daily, a + 4)))
    assertEquals(a + 6, c.nextDate(daily, a + 4))
    assertEquals(3L, c.count(daily, a + 7))
    // Weekdays filter a daily rule: up to a+13 only a and a+7 are weekday 1, which gives the count
    // of 2.
    val mondays = rule("daily", weekdays = listOf(1))
    assertEquals(a + 7, c.nextDate(mondays, a + 1))
    assertEquals(2L, c.count(mondays, a + 13))
    // Stepping 7 days from a always lands on weekday 1, so weekday 2 is never reached and nextDate
    // gives null.
    assertNull(c.nextDate(rule("daily", interval = 7, weekdays = listOf(2)), a))
    // The weekdays type skips a+5 and a+6 and resumes at a+7. Five days in the first week plus a+7
    // to a+9 make 8.
    val work = rule("weekdays")
    assertFalse(c.matches(work, a + 5))
    assertEquals(a + 7, c.nextDate(work, a + 5))
    assertEquals(8L, c.count(work, a + 9))
    // Weekdays 1 and 3 match a and a+2. Through a+9 the hits are a, a+2, a+7 and a+9, four in all.
    // A weekly rule with no weekdays falls back to the anchor's weekday.
    val weekly = rule("weekly", weekdays = listOf(1, 3))
    assertEquals(listOf(true, false, true), listOf(a, a + 1, a + 2).map { c.matches(weekly, it) })
    assertEquals(a + 7, c.nextDate(weekly, a + 3))
    assertEquals(4L, c.count(weekly, a + 9))
    assertEquals(a + 7, c.nextDate(rule("weekly"), a + 1))
    // Anchored on a+2 with interval 2: a comes before the anchor, and the off week a+7 to a+13 is
    // skipped. So after a+3 the next hit is a+14, and a+2, a+14 and a+16 count 3.
    val biweekly = rule("biweekly", anchor = "2026-03-04", interval = 2, weekdays = listOf(1, 3))
    assertEquals(listOf(a + 2, a + 14), listOf(c.nextDate(biweekly, a), c.nextDate(biweekly, a + 3)))
    assertFalse(c.matches(biweekly, a + 9))
    assertEquals(3L, c.count(biweekly, a + 16))
  }

  @Test fun endModesStopTheSeries() {
    // onDate includes its end day a+2 and nothing after it. afterCount 3 on weekdays 1 and 3 stops
    // after a, a+2 and a+7, so a+9 no longer matches.
    val onDate = rule("daily", end = "onDate", endDate = "2026-03-04")
    assertTrue(c.matches(onDate, a + 2))
    assertFalse(c.matches(onDate, a + 3))
    assertNull(c.nextDate(onDate, a + 3))
    val after = rule("weekly", weekdays = listOf(1, 3), end = "afterCount", count = 3)
    assertTrue(c.matches(after, a + 7))
    assertFalse(c.matches(after, a + 9))
    assertNull(c.nextDate(after, a + 8))
    // The count also caps plan generation: starting the day before a, only three plans come out
    // despite the default limit.
    assertEquals(3, c.plans(src(after), at("2026-03-01 00:00"), utc).size)
  }

  /**
   * An exception replaces one day's templates and signature. The a+1 entry rings at 09:30 under
   * sig2, and the a+2 entry has no templates, which drops that day. So the three plans fall on a,
   * a+1 and a+3.
   */
  @Test fun exceptionsReplaceTheirDaysTemplatesAndSignature() {
    val moved = AlarmException("2026-03-03", "sig2", listOf(tpl("09:30", title = "改期")))
    val source = src(rule("daily", exceptions = listOf(moved, AlarmException("2026-03-04", "sig3", emptyList()))))
    val plans = c.plans(source, at("2026-03-01 12:00"), utc, limit = 3)
    assertEquals(listOf(at("2026-03-02 08:00"), at("2026-03-03 09:30"), at("2026-03-05 08:00")), plans.map { it.timestamp })
    assertEquals(listOf("sig", "sig2", "sig"), plans.map { it.sourceSignature })
    assertEquals("改期", plans[1].title)
    // The key embeds the source id, the day twice, the ring time and the template key.
    assertEquals("alarm:s:2026-03-03:2026-03-03:09:30:r", plans[1].key)
    // projection recomputes a stored plan from its source. A wrong timestamp is replaced by the
    // rule's own, and a day the rule never produced yields null.
    assertEquals(plans[1], c.projection(source, plans[1].copy(timestamp = 1), utc))
    assertNull(c.projection(source, plans[1].copy(occurrenceDate = "2026-02-28"), utc))
  }

  /**
   * In New York the spring-forward day has no 02:30. A plain 02:30 template skips that day, and
   * localTimestamp returns null for that wall time.
   */
  @Test fun daylightSavingGapsAndRepeats() {
    val gap = src(rule("daily", anchor = "2026-03-07", templates = listOf(tpl("02:30"))))
    val plans = c.plans(gap, at("2026-03-06 12:00", ny), ny, limit = 3)
    assertEquals(listOf("2026-03-07", "2026-03-09", "2026-03-10"), plans.map { it.occurrenceDate })
    assertNull(AlarmState.localTimestamp(p(date = "2026-03-08", time = "02:30"), ny))
    // With a target time set, the gap day is kept and resolves to 03:30 local.
    val target = src(rule("daily", anchor = "2026-03-08", templates = listOf(tpl("02:30", target = "02:30"))))
    assertEquals(at("2026-03-08 03:30", ny), c.plans(target, at("2026-03-07 12:00", ny), ny, limit = 1).single().timestamp)
    // On the fall-back day 01:30 happens twice. Both localTimestamp and the plan pick the earlier,
    // daylight-time instant, 05:30 UTC.
    assertEquals(at("2026-11-01 05:30"), AlarmState.localTimestamp(p(date = "2026-11-01", time = "01:30"), ny))
    val back = src(rule("daily", anchor = "2026-11-01", templates = listOf(tpl("01:30", target = "01:30"))))
    assertEquals(at("2026-11-01 05:30"), c.plans(back, at("2026-10-31 12:00", ny), ny, limit = 1).single().timestamp)
  }

  /**
   * At noon the 07:00 slot has passed, and the 00:10 template with 30 lead minutes rings at 23:40
   * the evening before its day. So the order is 20:00, 23:40, then the next day's 07:00 and 20:00.
   */
  @Test fun plansAreFutureSortedAndLimited() {
    val source = src(rule("daily", templates = listOf(tpl("20:00", "a"), tpl("07:00", "b"), tpl("00:10", "c", lead = 30))))
    val plans = c.plans(source, now, utc, limit = 4)
    assertEquals(listOf("2026-03-02 20:00", "2026-03-02 23:40", "2026-03-03 07:00", "2026-03-03 20:00").map { at(it) }, plans.map { it.timestamp })
    // localDate and localTime give the moment the alarm rings, while occurrenceDate keeps the day
    // the template belongs to.
    assertEquals(listOf("2026-03-02", "23:40", "2026-03-03"), plans[1].let { listOf(it.localDate, it.localTime, it.occurrenceDate) })
    // Without a limit, plans stop at 60.
    assertEquals(60, c.plans(source, now, utc).size)
  }

  /**
   * At noon 08:00 has already passed, so the first record rings the next morning. refill also
   * stores the id of the zone it used.
   */
  @Test fun refillKeepsUnchangedRecordsAndNeverReschedulesFinishedOnes() {
    val first = c.refill(AlarmSnapshot("A", sources = mapOf("s" to src(rule("daily")))), now, utc, gen)
    assertEquals(60, first.records.size)
    assertEquals(at("2026-03-03 08:00"), first.records[0].ringAt)
    assertTrue(first.records.all { it.state == "scheduled" })
    assertEquals("UTC", first.zoneId)
    // Refilling an unchanged snapshot returns an equal snapshot, so no new generations are minted.
    assertEquals(first, c.refill(first, now, utc, gen))
    // A stopped record keeps its state through refill and is not scheduled again.
    val stopped = first.copy(records = listOf(first.records[0].copy(state = "stopped")) + first.records.drop(1))
    val again = c.refill(stopped, now, utc, gen)
    assertEquals(listOf("stopped"), again.records.filter { it.plan.key == first.records[0].plan.key }.map { it.state })
  }

  /**
   * A future plan becomes scheduled and a plan at exactly now becomes missed, each with its own
   * generation.
   */
  @Test fun replaceKeepsMatchingRecords() {
    val plan = p()
    val first = replace(AlarmSnapshot(), listOf(plan, p("past", now)))
    assertEquals(listOf("scheduled" to "g1", "missed" to "g2"), first.records.map { it.state to it.generation })
    // A snoozed record whose plan is unchanged survives replace untouched, ringAt included, and
    // consumes no generation.
    val snoozed = first.copy(records = listOf(first.records[0].copy(state = "snoozed", ringAt = now + 1000)))
    assertEquals(snoozed.records, replace(snoozed, listOf(plan)).records)
    // A different scope, or a changed timestamp on a fixed plan, discards the record and mints a
    // new generation (g3, then g4).
    assertEquals("g3", replace(first, listOf(plan), scope = "B").records.single().generation)
    assertEquals("g4", replace(first, listOf(plan.copy(timestamp = plan.timestamp + 1))).records.single().generation)
    // For a plan with a local date and time, a shifted timestamp keeps the generation (g5, from
    // the inner call) and moves ringAt to the new instant.
    val local = p("L", date = "2026-03-02", time = "13:00")
    val kept = replace(replace(AlarmSnapshot(), listOf(local)), listOf(local.copy(timestamp = local.timestamp + 3_600_000))).records.single()
    assertEquals("g5" to local.timestamp + 3_600_000, kept.generation to kept.ringAt)
    // A plan whose timestamp is more than 120 000 ms in the past is created as missed.
    assertEquals("missed", replace(first, listOf(plan), at = plan.timestamp + 120_001).records.single().state)
  }

  /**
   * Records absent from the new plan list survive only while stopped, snoozed or ringing with a
   * recent ringAt. The snooze 120 000 ms back stays and the one 120 001 ms back goes. So do the
   * scheduled record and the stopped record whose plan is eight days old.
   */
  @Test fun replaceRetainsRecentRecordsThatLeftThePlanList() {
    fun rec(key: String, state: String, ringAt: Long, ts: Long = now + 60_000) = AlarmRecord(p(key, ts), "g", state, ringAt)
    val previous = AlarmSnapshot("A", listOf(
      rec("stop", "stopped", now - 1), rec("snz", "snoozed", now - 120_000), rec("ring", "ringing", now - 60_000),
      rec("late", "snoozed", now - 120_001), rec("sched", "scheduled", now + 1000),
      rec("old", "stopped", 0, now - 8 * 86_400_000L),
    ))
    assertEquals(listOf("ring", "snz", "stop"), replace(previous, emptyList()).records.map { it.plan.key })
    // Once the source's signature changes, none of its records are kept.
    val resigned = mapOf("s" to AlarmSource("s", "sig2"))
    assertEquals(emptyList<AlarmRecord>(), AlarmState.replace(previous, "A", emptyList(), resigned, now, gen).records)
  }

  @Test fun replaceRefusesInvalidInput() {
    // Each case breaks one rule and expects IllegalArgumentException with the named message.
    fun refused(message: String, plans: List<AlarmPlan> = listOf(p()), scope: String = "A", active: Map<String, AlarmSource> = sources) =
      assertEquals(message, assertThrows(IllegalArgumentException::class.java) {
        AlarmState.replace(AlarmSnapshot(), scope, plans, active, now, gen)
      }.message)
    refused("invalid_alarm_scope", scope = " ")
    // 61 plans exceed the limit of 60, and the next case has two default plans that share key k.
    refused("invalid_alarm_plan_count", (0..60).map { p("k$it") })
    refused("invalid_alarm_plan_count", listOf(p(), p()))
    // The key in the active map must equal the source id it maps to.
    refused("invalid_alarm_active_sources", active = mapOf("x" to AlarmSource("s", "sig")))
    refused("invalid_alarm_key", listOf(p(" ")))
    refused("invalid_alarm_source", listOf(p().copy(sourceId = "")))
    refused("invalid_alarm_signature", listOf(p().copy(sourceSignature = "")))
    refused("invalid_alarm_text", listOf(p().copy(title = " ")))
    // Body text is capped at 320 characters.
    refused("invalid_alarm_text", listOf(p().copy(body = "x".repeat(321))))
    refused("invalid_alarm_time", listOf(p(ts = 0)))
    // A local date and time must both be present and form a real moment. A nonexistent day, or a
    // date without a time, is refused.
    refused("invalid_alarm_local_time", listOf(p(date = "2026-02-30", time = "08:00")))
    refused("invalid_alarm_local_time", listOf(p(date = "2026-03-02")))
    // An occurrence date on a plan with no local date and time is refused.
    refused("invalid_alarm_occurrence", listOf(p().copy(occurrenceDate = "2026-03-02")))
    // A plan signed differently from its active source is refused.
    refused("invalid_alarm_source_signature", listOf(p().copy(sourceSignature = "old")))
  }

  /**
   * Only the record's current generation can fire. A stale generation, or a fire before ringAt,
   * returns the same snapshot instance.
   */
  @Test fun fireAndFinishMoveOnlyTheCurrentGeneration() {
    val record = AlarmRecord(p(), "g1", "scheduled", now)
    val s = AlarmSnapshot("A", listOf(record))
    assertSame(s, AlarmState.fire(s, "k", "g0", now))
    assertSame(s, AlarmState.fire(s, "k", "g1", now - 1))
    // Firing rings for up to 120 000 ms after ringAt; one millisecond later the record is marked
    // missed instead.
    assertEquals("missed", AlarmState.fire(s, "k", "g1", now + 120_001).records[0].state)
    val ringing = AlarmState.fire(s, "k", "g1", now + 120_000)
    assertEquals(record.copy(state = "ringing", ringingSince = now + 120_000), ringing.records[0])
    // A second fire while the record is ringing returns the snapshot unchanged.
    assertSame(ringing, AlarmState.fire(ringing, "k", "g1", now + 130_000))
    val later = now + 200_000
    // Snoozing mints a new generation, clears ringingSince and rings again 300 000 ms after the
    // finish time. Stopping keeps the generation.
    assertEquals(AlarmRecord(p(), "g9", "snoozed", later + 300_000), AlarmState.finish(ringing, "k", "g1", true, later) { "g9" }.records[0])
    assertEquals(record.copy(state = "stopped"), AlarmState.finish(ringing, "k", "g1", false, later, gen).records[0])
    // finish only acts on a ringing record whose generation matches.
    assertSame(s, AlarmState.finish(s, "k", "g1", false, later, gen))
    assertSame(ringing, AlarmState.finish(ringing, "k", "g0", true, later, gen))
  }

  @Test fun restoreAfterRebootAndZoneChange() {
    val shanghai = TimeZone.getTimeZone("Asia/Shanghai")
    val local = p("local", at("2026-03-08 02:30", shanghai), "2026-03-08", "02:30")
    // Recorded in Shanghai: a ringing alarm, a snooze due now, a fixed future alarm and a local
    // 02:30 alarm.
    val s = AlarmSnapshot("A", listOf(
      AlarmRecord(p("ring"), "g", "ringing", now - 1000, now - 1000), AlarmRecord(p("due"), "g", "snoozed", now),
      AlarmRecord(p("fixed"), "g", "scheduled", now + 60_000), AlarmRecord(local, "g", "scheduled", local.timestamp),
    ), zoneId = "Asia/Shanghai")
    // After a reboot in the same zone, the ringing alarm is stopped, the due snooze is missed and
    // both future alarms stay scheduled.
    val boot = AlarmState.restore(s, now, shanghai, false, true)
    assertEquals(listOf("stopped", "missed", "scheduled", "scheduled"), boot.records.map { it.state })
    assertEquals("", boot.error)
    // A zone change without a reboot keeps the ringing alarm and marks both the due snooze and the
    // fixed alarm missed. The local alarm is resolved again to 02:30 in the new zone, which
    // updates ringAt and the plan timestamp, and the snapshot records timezone_changed and the new
    // zone id.
    val moved = AlarmState.restore(s, now, utc, false, false)
    assertEquals(listOf("ringing", "missed", "missed", "scheduled"), moved.records.map { it.state })
    assertEquals(at("2026-03-08 02:30"), moved.records[3].ringAt)
    assertEquals(at("2026-03-08 02:30"), moved.records[3].plan.timestamp)
    assertEquals("timezone_changed" to "UTC", moved.error to moved.zoneId)
    // In New York that local time falls in the spring gap, so the record becomes missed.
    assertEquals("missed", AlarmState.restore(s, now, ny, false, false).records[3].state)
    // With the fourth argument true, timezone_changed is reported even though the zone is the
    // same.
    assertEquals("timezone_changed", AlarmState.restore(s, now, shanghai, true, false).error)
    // A later replace reschedules the missed fixed alarm under a fresh generation.
    val again = AlarmState.replace(moved, "A", listOf(p("fixed")), sources, now) { "new" }
    assertEquals("scheduled" to "new", again.records.single { it.plan.key == "fixed" }.let { it.state to it.generation })
  }

  @Test fun codecRoundTripsAndRefusesBadInput() {
    // A weekly source with every field set, including a negative day offset and an exception, must
    // come back unchanged after write then read.
    val source = AlarmSource("s", "sig", rule(
      "weekly", interval = 3, weekdays = listOf(1, 5), end = "afterCount", count = 4,
      templates = listOf(tpl(), tpl("21:15", "x", "22:00", -1, 45)),
      exceptions = listOf(AlarmException("2026-03-09", "sig2", listOf(tpl("09:00")))),
    ))
    val codec = AlarmSourceCodec
    assertEquals(source, codec.read(codec.write(source)))
    assertEquals(AlarmSource("plain", "v"), codec.read(codec.write(AlarmSource("plain", "v"))))
    // An omitted interval defaults to 1, or to 2 for biweekly. The second apply mutates bare in
    // place.
    val bare = codec.write(source).apply { getJSONObject("recurrence").remove("interval") }
    assertEquals(1, codec.read(bare).recurrence!!.interval)
    assertEquals(2, codec.read(bare.apply { getJSONObject("recurrence").put("type", "biweekly") }).recurrence!!.interval)
    // Each case edits a freshly written recurrence object before reading it, so only one bad field
    // is tested at a time.
    fun refused(edit: JSONObject.() -> Unit) = assertThrows(IllegalArgumentException::class.java) {
      codec.read(codec.write(source).apply { getJSONObject("recurrence").edit() })
    }
    fun JSONObject.template(key: String, value: Any) = getJSONArray("templates").getJSONObject(0).put(key, value)
    // Refused: 9 templates; an interval that is a string, a fraction or 366; day offset 367; a
    // negative lead; 8 weekdays; a string, fractional or out-of-range weekday; 129 exceptions; an
    // unknown type; an end count of 0; and the time 24:30.
    refused { put("templates", JSONArray((0..8).map { JSONObject() })) }
    refused { put("interval", "2") }
    refused { put("interval", 2.5) }
    refused { put("interval", 366) }
    refused { template("dayOffset", 367) }
    refused { template("leadMinutes", -1) }
    refused { put("weekdays", JSONArray((0..7).toList())) }
    refused { put("weekdays", JSONArray(listOf("1"))) }
    refused { put("weekdays", JSONArray(listOf(1.5))) }
    refused { put("weekdays", JSONArray(listOf(7))) }
    refused { put("exceptions", JSONArray((0..128).map { JSONObject() })) }
    refused { put("type", "monthly") }
    refused { put("endCount", 0) }
    refused { template("localTime", "24:30") }
  }
}

/*
 * Converts alarm sources between org.json objects and AlarmSource, AlarmRecurrence, AlarmTemplate
 * and AlarmException values. read parses the optional recurrence with its weekdays, exceptions and
 * templates. It bounds list lengths and numeric ranges with require, so bad input throws
 * IllegalArgumentException or JSONException rather than returning a partial source. The built
 * source then passes through AlarmContinuation.validate before it is returned. write emits the
 * same keys that read consumes.
 */
package expo.modules.dostackalarm

import org.json.JSONArray
import org.json.JSONObject

object AlarmSourceCodec {
  /**
   * Accepts at most eight templates; reminderKey, localTime, title and body are required strings,
   * while a missing targetLocalTime becomes an empty string.
   */
  private fun templates(value: JSONArray): List<AlarmTemplate> {
    require(value.length() <= 8)
    return (0 until value.length()).map { index ->
      val item = value.getJSONObject(index)
      val dayOffset = integer(item, "dayOffset")
      val lead = integer(item, "leadMinutes")
      // The ranges exclude their upper end, so dayOffset runs from -366 to 366 and leadMinutes
      // from 0 to 527040, which keeps the toInt calls below from overflowing.
      require(dayOffset in -366L..<367L && lead in 0L..<527041L)
      AlarmTemplate(
        item.getString("reminderKey"),
        dayOffset.toInt(),
        item.getString("localTime"),
        item.getString("title"),
        item.getString("body"),
        item.optString("targetLocalTime"),
        lead.toInt()
      )
    }
  }

  // Reads a whole number; missing or null keys yield the fallback.
  private fun integer(value: JSONObject, key: String, fallback: Long = 0): Long {
    val item = value.takeIf { it.has(key) && !it.isNull(key) }?.get(key) ?: fallback
    // A string such as "5" is rejected rather than parsed, and a value of 4.0 returns 4 while 4.5
    // fails the require below.
    val number = item as? Number ?: throw IllegalArgumentException("invalid_alarm_recurrence_number")
    val decimal = number.toDouble()
    require(decimal.isFinite() && decimal == decimal.toLong().toDouble())
    return decimal.toLong()
  }

  fun read(value: JSONObject): AlarmSource {
    val recurrenceValue = value.optJSONObject("recurrence")
    val recurrence = recurrenceValue?.let { recurrenceValue ->
      val interval = integer(recurrenceValue, "interval", if (recurrenceValue.optString("type") == "biweekly") 2 else 1)
      require(interval in 1L..<366L)
      val weekdaysValue = recurrenceValue.optJSONArray("weekdays") ?: JSONArray()
      require(weekdaysValue.length() <= 7)
      val weekdays = (0 until weekdaysValue.length()).map {
        val weekday = weekdaysValue[it] as? Number ?: throw IllegalArgumentException("invalid_alarm_weekday")
        // Each weekday must be a whole finite number, so 6.0 becomes 6 while 6.5 is rejected.
        require(weekday.toDouble().isFinite() && weekday.toDouble() == weekday.toInt().toDouble())
        weekday.toInt()
      }
      val exceptionsValue = recurrenceValue.optJSONArray("exceptions") ?: JSONArray()
      require(exceptionsValue.length() <= 128)
      val exceptions = (0 until exceptionsValue.length()).map {
        val item = exceptionsValue.getJSONObject(it)
        AlarmException(
          item.getString("occurrenceDate"),
          item.getString("signature"),
          templates(item.getJSONArray("templates"))
        )
      }
      AlarmRecurrence(
        recurrenceValue.getString("type"),
        interval.toInt(),
        recurrenceValue.getString("anchorDate"),
        weekdays,
        recurrenceValue.optString("endMode", "never"),
        if (recurrenceValue.isNull("endDate")) "" else recurrenceValue.optString("endDate"),
        integer(recurrenceValue, "endCount"),
        templates(recurrenceValue.getJSONArray("templates")),
        exceptions
      )
    }
    val source = AlarmSource(
      value.getString("sourceId"),
      value.getString("signature"),
      recurrence
    )
    // Validation runs on the fully built source, and anything it throws aborts read.
    AlarmContinuation.validate(source)
    return source
  }

  private fun templatesJson(items: List<AlarmTemplate>) = JSONArray().apply {
    items.forEach {
      put(
        JSONObject()
          .put("reminderKey", it.reminderKey)
          .put("dayOffset", it.dayOffset)
          .put("localTime", it.localTime)
          .put("title", it.title)
          .put("body", it.body)
          .put("targetLocalTime", it.targetLocalTime)
          .put("leadMinutes", it.leadMinutes)
      )
    }
  }

  /**
   * The recurrence key is written only when a recurrence exists, and read then restores the
   * missing key as null through optJSONObject.
   */
  fun write(source: AlarmSource) = JSONObject()
    .put("sourceId", source.sourceId)
    .put("signature", source.signature)
    .apply {
      source.recurrence?.let { recurrence ->
        put(
          "recurrence",
          JSONObject()
            .put("type", recurrence.type)
            .put("interval", recurrence.interval)
            .put("anchorDate", recurrence.anchorDate)
            .put("weekdays", JSONArray(recurrence.weekdays))
            .put("endMode", recurrence.endMode)
            .put("endDate", recurrence.endDate)
            .put("endCount", recurrence.endCount)
            .put("templates", templatesJson(recurrence.templates))
            .put(
              "exceptions",
              JSONArray().apply {
                recurrence.exceptions.forEach {
                  put(
                    JSONObject()
                      .put("occurrenceDate", it.occurrenceDate)
                      .put("signature", it.signature)
                      .put("templates", templatesJson(it.templates))
                  )
                }
              }
            )
        )
      }
    }
}

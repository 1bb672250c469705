/*
 * Alarm source whose signatureAt prefers a date-matching recurrence exception's signature over the
 * base one.
 */
package expo.modules.dostackalarm

data class AlarmSource(val sourceId: String, val signature: String, val recurrence: AlarmRecurrence? = null) {
  fun signatureAt(date: String) = recurrence?.exceptions?.find { it.occurrenceDate == date }?.signature ?: signature
}

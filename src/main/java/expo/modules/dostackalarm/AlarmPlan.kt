/*
 * Describes one alarm to schedule; local date, time, occurrence and reminder key default to empty
 * strings.
 */
package expo.modules.dostackalarm

data class AlarmPlan(
  val key: String,
  val sourceId: String,
  val title: String,
  val body: String,
  val timestamp: Long,
  val sourceSignature: String,
  val localDate: String = "",
  val localTime: String = "",
  val occurrenceDate: String = "",
  val reminderKey: String = "",
)

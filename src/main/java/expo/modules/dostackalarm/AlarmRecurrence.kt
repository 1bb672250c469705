/*
 * Describes a repeat rule with type, interval, anchor, weekdays, end condition, templates and
 * per-date exceptions.
 */
package expo.modules.dostackalarm

data class AlarmRecurrence(
  val type: String,
  val interval: Int,
  val anchorDate: String,
  val weekdays: List<Int>,
  val endMode: String,
  val endDate: String,
  val endCount: Long,
  val templates: List<AlarmTemplate>,
  val exceptions: List<AlarmException>,
)

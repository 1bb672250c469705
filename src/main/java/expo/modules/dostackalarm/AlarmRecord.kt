/*
 * Pairs an alarm plan with its generation, state and ring time; ringingSince defaults to zero.
 */
package expo.modules.dostackalarm

data class AlarmRecord(
  val plan: AlarmPlan,
  val generation: String,
  val state: String,
  val ringAt: Long,
  val ringingSince: Long = 0,
)

/*
 * Holds one occurrence date and signature with that occurrence's own alarm templates.
 */
package expo.modules.dostackalarm

data class AlarmException(
  val occurrenceDate: String,
  val signature: String,
  val templates: List<AlarmTemplate>,
)

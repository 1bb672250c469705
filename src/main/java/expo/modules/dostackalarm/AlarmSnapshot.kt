/*
 * Bundles records, string-keyed sources, scope key, zone and error text, each defaulting to empty.
 */
package expo.modules.dostackalarm

data class AlarmSnapshot(
  val scopeKey: String = "",
  val records: List<AlarmRecord> = emptyList(),
  val error: String = "",
  val sources: Map<String, AlarmSource> = emptyMap(),
  val zoneId: String = "",
)

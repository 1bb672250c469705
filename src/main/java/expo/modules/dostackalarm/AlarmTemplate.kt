/*
 * Immutable description of one reminder alarm; the target time defaults to empty and the lead
 * minutes to zero.
 */
package expo.modules.dostackalarm

data class AlarmTemplate(
    val reminderKey: String,
    val dayOffset: Int,
    val localTime: String,
    val title: String,
    val body: String,
    val targetLocalTime: String = "",
    val leadMinutes: Int = 0,
)

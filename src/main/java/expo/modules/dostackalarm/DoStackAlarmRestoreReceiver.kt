/*
 * Re-arms stored alarms through AlarmStore.restore after boot, an app update, a clock or time-zone
 * change, or a change in exact-alarm permission; all other actions are ignored. Only a time-zone
 * change asks for window validation. Only boot or update asks to keep the preceding wake.
 */
package expo.modules.dostackalarm

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DoStackAlarmRestoreReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (
      intent.action !in setOf(
        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_MY_PACKAGE_REPLACED,
        Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_TIMEZONE_CHANGED,
        AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
      )
    ) return
    try {
      AlarmStore.restore(
        context,
        validateWindow = intent.action == Intent.ACTION_TIMEZONE_CHANGED,
        preservePrecedingWake =
          intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED,
      )
    } catch (e: Exception) {
      // Restore failures are ignored here.
    }
  }
}

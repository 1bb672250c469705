/*
 * Handles alarm broadcasts that carry a readable token, and drops every other broadcast. FIRE asks
 * AlarmStore to start the ring and then launches DoStackAlarmService to play it. STOP and SNOOZE
 * end the ring through AlarmStore.finish, with snooze off or on. If any store call throws, the
 * service is told to refresh.
 */
package expo.modules.dostackalarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class DoStackAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val token =
      AlarmStore.token(
        intent,
        setOf(
          "expo.modules.dostackalarm.FIRE",
          "expo.modules.dostackalarm.STOP",
          "expo.modules.dostackalarm.SNOOZE",
        ),
      ) ?: return
    try {
      when (intent.action) {
        "expo.modules.dostackalarm.FIRE" -> {
          // A null result means the store did not start a ring for this pair, so no service is
          // launched.
          val active = AlarmStore.fire(context, token.first, token.second) ?: return
          val service =
            Intent(context, DoStackAlarmService::class.java)
              .setAction("expo.modules.dostackalarm.RING")
              .setData(AlarmStore.uri("expo.modules.dostackalarm.RING", active.plan.key, active.generation))
              .putExtra("key", active.plan.key)
              .putExtra("generation", active.generation)
          try {
            // From O on, a service started from the background must be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              context.startForegroundService(service)
            } else {
              context.startService(service)
            }
          } catch (e: RuntimeException) {
            // The ringing service could not be started: end this ring and record the failure.
            AlarmStore.finish(context, active.plan.key, active.generation, snooze = false)
            AlarmStore.recordError(context, "service_start_failed")
          }
        }
        "expo.modules.dostackalarm.STOP" -> AlarmStore.finish(context, token.first, token.second, snooze = false)
        "expo.modules.dostackalarm.SNOOZE" -> AlarmStore.finish(context, token.first, token.second, snooze = true)
      }
    } catch (e: Exception) {
      // On any store failure, the running service re-syncs itself through refreshRunning.
      DoStackAlarmService.refreshRunning(context)
    }
  }
}

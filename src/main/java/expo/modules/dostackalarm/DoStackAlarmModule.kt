/*
 * Gives the app's JavaScript two async calls. replaceAlarms parses the plan and source JSON, hands
 * both to AlarmStore.replace and then returns the scheduling status. getAlarmStatus returns that
 * status together with the stored error. Both calls return false when no React context is
 * attached.
 */
package expo.modules.dostackalarm

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray

class DoStackAlarmModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DoStackAlarm")

    AsyncFunction("replaceAlarms") { scopeKey: String, plans: String, sources: String ->
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      // Malformed JSON, a refused plan or a refused source throws before anything is stored.
      val planValues = JSONArray(plans)
      val sourceValues = JSONArray(sources)
      // Sources are keyed by sourceId, and associateBy keeps the last one, so a later source with
      // the same id replaces an earlier one.
      AlarmStore.replace(
        context,
        scopeKey,
        (0 until planValues.length()).map { AlarmStore.plan(planValues.getJSONObject(it)) },
        (0 until sourceValues.length()).map { AlarmSourceCodec.read(sourceValues.getJSONObject(it)) }
          .associateBy { it.sourceId },
      )
      AlarmStore.status(context)
    }

    AsyncFunction("getAlarmStatus") {
      val context = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      AlarmStore.status(context) + ("error" to AlarmStore.read(context).error)
    }
  }
}

package expo.modules.dostackcalendarwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the scheduler's alarm (next local midnight or just after a todo deadline), redraws all
 * widgets the way the boot receiver does and schedules the next refresh. Other intents are ignored.
 */
class DoStackWidgetSemanticRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!DoStackWidgetSemanticRefreshScheduler.isRefreshIntent(intent)) return
        DoStackCalendarWidgetProvider.updateAll(context.applicationContext)
        HomeWidgetViews.updateAll(context.applicationContext)
        DoStackWidgetSemanticRefreshScheduler.schedule(context.applicationContext)
    }
}

/*
 * Redraws every calendar and home widget and reschedules the semantic refresh when the device
 * boots, the package is replaced, or the date, time or time zone changes. All other actions are
 * ignored. Here the scheduler is called through schedule instead of scheduleSafely.
 */
package expo.modules.dostackcalendarwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DoStackWidgetBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            -> {
                // The application context is passed to all three calls instead of the receiver's
                // context.
                DoStackCalendarWidgetProvider.updateAll(context.applicationContext)
                HomeWidgetViews.updateAll(context.applicationContext)
                DoStackWidgetSemanticRefreshScheduler.schedule(context.applicationContext)
            }
        }
    }
}

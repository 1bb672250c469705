/*
 * Base provider for home-screen widgets whose whole view is built from the stored home snapshot
 * and the widget's size options. Subclasses only supply createViews. Both a normal update and a
 * size-options change go through render, which reads the snapshot, fetches the current options and
 * pushes the new views. After all ids are drawn, onUpdate also schedules the semantic refresh.
 */
package expo.modules.dostackcalendarwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews

abstract class DoStackSnapshotWidgetProvider : AppWidgetProvider() {
    /**
     * Receives the snapshot read by render and the bundle from getAppWidgetOptions, and must
     * return the complete view set for one widget id.
     */
    abstract fun createViews(
        context: Context,
        homeSnapshot: HomeWidgetSnapshot,
        options: Bundle,
    ): RemoteViews

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->
            WidgetUpdateGuard.render(context, appWidgetId) {
                render(context, manager, appWidgetId)
            }
        }
        // Runs once per update batch, after every id has been drawn.
        DoStackWidgetSemanticRefreshScheduler.scheduleSafely(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // Only this widget is redrawn here; no refresh is scheduled.
        render(context, manager, appWidgetId)
    }

    /**
     * The snapshot is read again for each id, so every widget gets the store's current contents.
     */
    private fun render(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
        WidgetUpdateGuard.render(context, appWidgetId) {
            val homeSnapshot = HomeWidgetStore.read(context)
            val options = manager.getAppWidgetOptions(appWidgetId)
            manager.updateAppWidget(appWidgetId, createViews(context, homeSnapshot, options))
        }
    }
}

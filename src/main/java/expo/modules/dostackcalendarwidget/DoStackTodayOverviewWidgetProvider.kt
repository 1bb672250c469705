/*
 * Shared provider for the today overview widgets. The two concrete subclasses differ only in the
 * detailed flag. Each update schedules the semantic refresh first, then builds every id's views
 * from the home and calendar stores together.
 */
package expo.modules.dostackcalendarwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

abstract class DoStackTodayOverviewWidgetProvider(
    private val detailed: Boolean,
) : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        // Scheduling comes before drawing here, while the snapshot provider schedules only after
        // all ids are drawn.
        DoStackWidgetSemanticRefreshScheduler.scheduleSafely(context)
        // Both stores are read again for each id, not once per batch.
        appWidgetIds.forEach { appWidgetId ->
            manager.updateAppWidget(
                appWidgetId,
                HomeWidgetViews.todayOverviewViews(
                    context,
                    HomeWidgetStore.read(context),
                    CalendarWidgetStore.read(context),
                    detailed,
                ),
            )
        }
    }
}

/*
 * Base for the preset calendar widgets. On every update and on every size or option change, it
 * draws each widget through DoStackCalendarWidgetProvider.renderPreset with the subclass's mode.
 * Each render is wrapped in WidgetUpdateGuard.render.
 */
package expo.modules.dostackcalendarwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

abstract class DoStackCalendarPresetWidgetProvider(private val mode: String) : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Only periodic updates schedule the semantic refresh; option changes just redraw.
        DoStackWidgetSemanticRefreshScheduler.scheduleSafely(context)
        // Each widget id gets its own guard call, so each one renders separately.
        appWidgetIds.forEach { appWidgetId ->
            WidgetUpdateGuard.render(context, appWidgetId) {
                DoStackCalendarWidgetProvider.renderPreset(context, manager, appWidgetId, mode)
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        WidgetUpdateGuard.render(context, appWidgetId) {
            DoStackCalendarWidgetProvider.renderPreset(context, manager, appWidgetId, mode)
        }
    }
}

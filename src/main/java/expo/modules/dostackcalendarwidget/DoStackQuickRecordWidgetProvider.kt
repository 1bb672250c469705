/*
 * Sets up quick-record widgets whose buttons only open deep links, using the grid or bar layout
 * chosen by the constructor flag. The widgets read no stored data, so each update just rebuilds
 * the click targets.
 */
package expo.modules.dostackcalendarwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

abstract class DoStackQuickRecordWidgetProvider(private val grid: Boolean) : AppWidgetProvider() {
  override fun onUpdate(
    context: Context,
    manager: AppWidgetManager,
    appWidgetIds: IntArray
  ) {
    // Schedules the semantic refresh before rebuilding the views.
    DoStackWidgetSemanticRefreshScheduler.scheduleSafely(context)
    appWidgetIds.forEach { appWidgetId ->
      val layout = if (grid) R.layout.dostack_quick_record_widget_grid else R.layout.dostack_quick_record_widget_bar
      val views = RemoteViews(context.packageName, layout).apply {
        setOnClickPendingIntent(R.id.dostack_quick_root, HomeWidgetViews.deepLink(context, "dostack://today"))
        setOnClickPendingIntent(R.id.dostack_quick_todo, HomeWidgetViews.deepLink(context, HomeWidgetViews.quickAddUri("todo", "")))
        setOnClickPendingIntent(R.id.dostack_quick_event, HomeWidgetViews.deepLink(context, HomeWidgetViews.quickAddUri("event", "")))
        setOnClickPendingIntent(R.id.dostack_quick_finance, HomeWidgetViews.deepLink(context, HomeWidgetViews.quickAddUri("finance", "")))
        setOnClickPendingIntent(R.id.dostack_quick_countdown, HomeWidgetViews.deepLink(context, HomeWidgetViews.quickAddUri("countdown", "")))
      }
      manager.updateAppWidget(appWidgetId, views)
    }
  }
}

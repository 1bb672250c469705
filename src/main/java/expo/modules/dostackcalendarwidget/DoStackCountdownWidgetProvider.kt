/*
 * Draws the countdown widget from the home snapshot. Size options choose either a compact one-row
 * layout or a full layout whose row count follows the widget's height, and the rows come from the
 * snapshot's countdown items. When the snapshot is not ready, the rows show its message instead
 * and the add button opens quick-add with an empty date.
 */
package expo.modules.dostackcalendarwidget

import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews

import org.json.JSONArray

class DoStackCountdownWidgetProvider : DoStackSnapshotWidgetProvider() {
    override fun createViews(
        context: Context,
        homeSnapshot: HomeWidgetSnapshot,
        options: Bundle,
    ): RemoteViews {
        val snapshot = homeSnapshot.value
        val compact = HomeWidgetViews.isCompact(options, 90)
        val views = RemoteViews(
            context.packageName,
            if (compact) R.layout.dostack_countdown_widget_compact else R.layout.dostack_countdown_widget,
        )
        val items = snapshot.optJSONObject("countdown")?.optJSONArray("items") ?: JSONArray()
        val allRows = HomeWidgetViews.countdownRows
        // The compact layout binds only the first row id, which matches its fixed visibleRows of
        // 1.
        val rows = if (compact) allRows.copyOfRange(0, 1) else allRows
        val visibleRows = if (compact) 1 else HomeWidgetViews.visibleRows(options, 52, 38, 1, 5)

        views.setOnClickPendingIntent(R.id.dostack_countdown_root, HomeWidgetViews.deepLink(context, "dostack://countdown"))
        // Quick-add carries the snapshot's "today" only when the snapshot is ready; otherwise it
        // gets an empty date string.
        views.setOnClickPendingIntent(R.id.dostack_countdown_add, HomeWidgetViews.deepLink(context, HomeWidgetViews.quickAddUri("countdown", if (homeSnapshot.isReady) snapshot.optString("today") else "")))
        if (!homeSnapshot.isReady) {
            // An empty item array leaves only the empty-state text. In the argument positions
            // where the ready path passes a fixed message and a quick-add URI, this path passes
            // the snapshot's message and the plain countdown link.
            HomeWidgetViews.bindRows(context, views, JSONArray(), rows, visibleRows, homeSnapshot.message, "dostack://countdown") { Triple("", "", "") }
            return views
        }
        // Each item becomes a title (with a default name when missing), a "relative · type"
        // subtitle and the countdown deep link.
        HomeWidgetViews.bindRows(
            context,
            views,
            items,
            rows,
            visibleRows,
            "还没有倒数日",
            HomeWidgetViews.quickAddUri("countdown", snapshot.optString("today")),
        ) { item ->
            Triple(
                item.optString("title", "未命名倒数日"),
                "${item.optString("relative")} · ${item.optString("type")}",
                "dostack://countdown",
            )
        }
        return views
    }
}

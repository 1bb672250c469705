/*
 * Draws the habit widget on the same pattern as the countdown one, adding a completed/total count
 * to the title and an action button on each row. Rows mark completed habits with a check and
 * pending non-actionable ones with a box, while actionable ones get no mark. A button gets an
 * intent only for actionable items whose action is "increment-habit". When the snapshot is not
 * ready, the title drops the count and both rows and buttons are bound from an empty array.
 */
package expo.modules.dostackcalendarwidget

import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews

import org.json.JSONArray
import org.json.JSONObject

class DoStackHabitWidgetProvider : DoStackSnapshotWidgetProvider() {
    override fun createViews(
        context: Context,
        homeSnapshot: HomeWidgetSnapshot,
        options: Bundle,
    ): RemoteViews {
        val snapshot = homeSnapshot.value
        val compact = HomeWidgetViews.isCompact(options, 90)
        val views = RemoteViews(
            context.packageName,
            if (compact) R.layout.dostack_habit_widget_compact else R.layout.dostack_habit_widget,
        )
        val habit = snapshot.optJSONObject("habit") ?: JSONObject()
        val items = habit.optJSONArray("items") ?: JSONArray()
        val allRows = HomeWidgetViews.habitRows
        val rows = if (compact) allRows.copyOfRange(0, 1) else allRows
        val visibleRows = if (compact) 1 else HomeWidgetViews.visibleRows(options, 52, 38, 1, 5)

        // The count appears only when the snapshot is ready; completed 2 and total 5 gives "习惯
        // 2/5".
        views.setTextViewText(R.id.dostack_habit_title, if (homeSnapshot.isReady) "习惯 ${habit.optInt("completed")}/${habit.optInt("total")}" else "习惯")
        views.setOnClickPendingIntent(R.id.dostack_habit_root, HomeWidgetViews.deepLink(context, "dostack://habit"))
        views.setOnClickPendingIntent(R.id.dostack_habit_add, HomeWidgetViews.deepLink(context, HomeWidgetViews.quickAddUri("habit", if (homeSnapshot.isReady) snapshot.optString("today") else "")))
        if (!homeSnapshot.isReady) {
            HomeWidgetViews.bindRows(context, views, JSONArray(), rows, visibleRows, homeSnapshot.message, "dostack://habit") { Triple("", "", "") }
            // Buttons are also bound from an empty array, so no row gets an action while the
            // snapshot is not ready.
            HomeWidgetViews.bindActionButtons(views, JSONArray(), rows, visibleRows) { "" to null }
            return views
        }
        HomeWidgetViews.bindRows(
            context,
            views,
            items,
            rows,
            visibleRows,
            "今天没有安排习惯",
            HomeWidgetViews.quickAddUri("habit", snapshot.optString("today")),
        ) { item ->
            val completed = item.optBoolean("completed")
            // Completed beats actionable: a completed habit shows a check even when it is
            // actionable. Pending actionable habits get no prefix, and the remaining ones get a
            // box.
            val badge = if (completed) {
                "✓  "
            } else if (item.optBoolean("actionable", false)) {
                ""
            } else {
                "□  "
            }
            Triple(
                "$badge${item.optString("title", "未命名习惯")}",
                item.optString("progress"),
                "dostack://habit",
            )
        }
        // The intent stays null unless the item is actionable and its action is exactly
        // "increment-habit". widgetAction receives the storage scope id, the item id and today.
        // The label is "□" when target is 1 or less, with a missing target counting as 1, and "+1"
        // otherwise, so target 8 shows "+1".
        HomeWidgetViews.bindActionButtons(views, items, rows, visibleRows) { item ->
            val action = item.optString("action")
            val intent = if (!item.optBoolean("actionable", false) || action != "increment-habit") {
                null
            } else {
                HomeWidgetViews.widgetAction(
                    context,
                    action,
                    snapshot.optString("storageScopeId"),
                    item.optString("id"),
                    snapshot.optString("today"),
                )
            }
            (if (item.optInt("target", 1) <= 1) "□" else "+1") to intent
        }
        return views
    }
}

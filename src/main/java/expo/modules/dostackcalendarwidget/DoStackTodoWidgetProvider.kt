package expo.modules.dostackcalendarwidget

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class DoStackTodoWidgetProvider : DoStackSnapshotWidgetProvider() {
    override fun createViews(context: Context, homeSnapshot: HomeWidgetSnapshot, options: Bundle): RemoteViews {
        val snapshot = homeSnapshot.value
        // 110 is the threshold passed to isCompact; the weather widget uses its own.
        val compact = HomeWidgetViews.isCompact(options, 110)
        val views = RemoteViews(context.packageName, if (compact) R.layout.dostack_todo_widget_compact else R.layout.dostack_todo_widget)
        val todo = snapshot.optJSONObject("todo") ?: JSONObject()
        val items = todo.optJSONArray("items") ?: JSONArray()
        // The compact layout keeps only the first row id, and maxRows is fixed to 1 to match it.
        val rowIds = HomeWidgetViews.todoRows.let { if (compact) it.copyOfRange(0, 1) else it }
        val maxRows = if (compact) 1 else HomeWidgetViews.visibleTodoRows(options)
        // A missing "total" falls back to the number of items, and a negative value is raised to
        // 0. For example, -3 becomes 0, and 120 is later shown as "99+".
        val total = todo.optInt("total", items.length()).coerceAtLeast(0)
        // One Date is captured so that the date key, the minutes and the timestamp given to the
        // action store all describe the same instant.
        val runtimeNow = Date()
        val todayKey = HomeWidgetViews.localDate(runtimeNow)
        val nowMinutes = HomeWidgetViews.localTime(runtimeNow)
        // The lookup is scoped by the snapshot's storageScopeId and today. The result maps item
        // ids to labels that are used in the row meta and in the button check.
        val pendingCompletions = if (homeSnapshot.isReady) {
            DoStackHomeWidgetActionStore.pendingLabels(
                context,
                "complete-task",
                snapshot.optString("storageScopeId"),
                snapshot.optString("today"),
                runtimeNow.time,
            )
        } else {
            emptyMap()
        }
        // The count is blank until the snapshot is ready, and any total above 99 is capped as
        // "99+".
        views.setTextViewText(R.id.dostack_todo_count, if (homeSnapshot.isReady) if (total > 99) "99+" else total.toString() else "")
        views.setTextViewText(R.id.dostack_todo_title, "待办")
        views.setContentDescription(
            R.id.dostack_todo_root,
            if (homeSnapshot.isReady) "打开全部待办，共${total}项" else "打开待办",
        )
        views.setContentDescription(R.id.dostack_todo_add, "添加待办")
        views.setOnClickPendingIntent(R.id.dostack_todo_root, HomeWidgetViews.deepLink(context, "dostack://todo?filter=all"))
        views.setOnClickPendingIntent(
            R.id.dostack_todo_add,
            HomeWidgetViews.deepLink(context, HomeWidgetViews.quickAddUri("todo", if (homeSnapshot.isReady) snapshot.optString("today") else "")),
        )

        // An empty array reaches all three binders, so the snapshot message fills the rows.
        // Returning early skips all item-based binding.
        if (!homeSnapshot.isReady) {
            HomeWidgetViews.bindRows(
                context,
                views,
                JSONArray(),
                rowIds,
                maxRows,
                homeSnapshot.message,
                "dostack://todo?filter=all",
            ) { Triple("", "", "") }
            HomeWidgetViews.bindActionButtons(views, JSONArray(), rowIds, maxRows) { "" to null }
            HomeWidgetViews.bindTodoAppearance(views, JSONArray(), rowIds, maxRows, compact, todayKey, nowMinutes, emptyMap())
            return views
        }

        // The empty-state text depends on the layout, and the empty state opens quick add instead
        // of the full list.
        HomeWidgetViews.bindRows(
            context,
            views,
            items,
            rowIds,
            maxRows,
            if (compact) "暂无待办" else "今天清空了 · 点＋添加",
            HomeWidgetViews.quickAddUri("todo", snapshot.optString("today")),
        ) { item ->
            Triple(
                item.optString("title", "未命名待办"),
                HomeWidgetViews.todoMeta(item, compact, todayKey, nowMinutes, pendingCompletions[item.optString("id")].orEmpty()),
                Uri.Builder().scheme("dostack").authority("todo").appendQueryParameter("itemId", item.optString("id")).build().toString(),
            )
        }
        HomeWidgetViews.bindActionButtons(views, items, rowIds, maxRows) { item ->
            val id = item.optString("id")
            val action = item.optString("action")
            // Items with a completion already pending get no action button intent.
            val alreadyPending = id in pendingCompletions
            // An intent is attached only when all three checks pass: no completion is pending,
            // "actionable" is true (missing counts as false), and the action is exactly
            // "complete-task". Every row shows "□" either way.
            val actionIntent = if (alreadyPending || !item.optBoolean("actionable", false) || action != "complete-task") {
                null
            } else {
                HomeWidgetViews.widgetAction(
                    context,
                    action,
                    snapshot.optString("storageScopeId"),
                    id,
                    snapshot.optString("today"),
                )
            }
            "□" to actionIntent
        }
        // The pending map is passed here too, so pending rows are styled from the same lookup used
        // for meta and buttons.
        HomeWidgetViews.bindTodoAppearance(views, items, rowIds, maxRows, compact, todayKey, nowMinutes, pendingCompletions)
        return views
    }
}

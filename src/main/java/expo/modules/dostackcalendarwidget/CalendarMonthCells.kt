/*
 * Builds the RemoteViews for one day cell of a month grid from a JSON day object. It picks a large
 * or small layout and colors the day number by its today or in-month state. It then shows a badge
 * and, in large cells only, an annotation, fills one or two event preview lines and sets a spoken
 * description before attaching the caller's click intent. Days outside the month keep their number
 * but show no badge, annotation or events.
 */
package expo.modules.dostackcalendarwidget

import android.app.PendingIntent
import android.content.Context
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import org.json.JSONObject

internal object CalendarMonthCells {
    fun bind(
        context: Context,
        day: JSONObject,
        large: Boolean,
        isToday: Boolean,
        intent: PendingIntent,
        showEvents: Boolean = true,
    ): RemoteViews {
        val inMonth = day.optBoolean("inMonth")
        val layout = if (large) R.layout.dostack_month_cell_large else R.layout.dostack_month_cell_small
        val views = RemoteViews(context.packageName, layout)

        // A missing, zero or negative "day" gives an empty number rather than "0".
        val dayNumber = day.optInt("day").takeIf { it > 0 }?.toString().orEmpty()
        views.setTextViewText(R.id.dostack_month_number, dayNumber)
        views.setTextColor(
            R.id.dostack_month_number,
            ContextCompat.getColor(
                context,
                when {
                    isToday -> R.color.dostack_widget_today_text
                    inMonth -> R.color.dostack_widget_text
                    else -> R.color.dostack_widget_muted
                },
            ),
        )
        views.setInt(
            R.id.dostack_month_number,
            "setBackgroundResource",
            if (isToday) R.drawable.dostack_widget_today_background else R.drawable.dostack_widget_day_clear,
        )

        // Out-of-month days get an empty badge, which the blank check below turns into a hidden
        // view.
        val badge = if (inMonth) day.optString("badge") else ""
        views.setTextViewText(R.id.dostack_month_badge, badge)
        views.setViewVisibility(R.id.dostack_month_badge, if (badge.isBlank()) View.GONE else View.VISIBLE)

        if (large) {
            views.setTextViewText(R.id.dostack_month_annotation, if (inMonth) day.optString("annotation") else "")
            views.setTextColor(
                R.id.dostack_month_annotation,
                ContextCompat.getColor(
                    context,
                    if (day.optBoolean("isFestival") || isToday) R.color.dostack_widget_accent else R.color.dostack_widget_secondary,
                ),
            )
        }

        // Whitespace runs in each preview collapse to single spaces and blank entries are skipped.
        // Collection stops at two, the most a large cell can show.
        val eventPreviews = mutableListOf<String>()
        val decodedPreviews = day.optJSONArray("eventPreviews")
        if (decodedPreviews != null) {
            for (index in 0 until decodedPreviews.length()) {
                val preview = decodedPreviews.optString(index).replace(Regex("\\s+"), " ").trim()
                if (preview.isNotBlank()) eventPreviews.add(preview)
                if (eventPreviews.size == 2) break
            }
        }
        // The single "eventPreview" string is only a fallback, used when the array is absent or
        // has no non-blank entry.
        if (eventPreviews.isEmpty()) {
            day.optString("eventPreview").trim().takeIf { it.isNotEmpty() }?.let(eventPreviews::add)
        }
        val visibleEvents = if (large) 2 else 1
        val eventCount = day.optInt("eventCount")
        val eventViewIds = if (large) {
            intArrayOf(R.id.dostack_month_event_first, R.id.dostack_month_event_second)
        } else {
            intArrayOf(R.id.dostack_month_event_first)
        }
        eventViewIds.forEachIndexed { index, id ->
            val event = if (inMonth) eventPreviews.getOrNull(index).orEmpty() else ""
            // Events beyond the visible slots are folded into the last visible line. A large cell
            // with eventCount 5 shows two lines, the second reading "+3 <preview>". A small cell
            // with eventCount 5 shows "+4 <preview>" in its only line.
            val hiddenEvents = (eventCount - visibleEvents).coerceAtLeast(0)
            val withSummary = index == visibleEvents - 1 && hiddenEvents > 0 && event.isNotBlank()
            views.setTextViewText(id, if (withSummary) "+$hiddenEvents $event" else event)
            // When showEvents is false, every event line is hidden, though its text has still been
            // set above.
            views.setViewVisibility(
                id,
                if (event.isBlank() || !showEvents) View.GONE else View.VISIBLE,
            )
        }

        // Non-blank parts are joined with a full-width comma. The count part is never blank, so it
        // always appears, even as "0项日程", and the annotation is included even for out-of-month
        // days.
        views.setContentDescription(
            R.id.dostack_month_cell,
            listOf(day.optString("date"), day.optString("annotation"), badge, "${eventCount}项日程")
                .filter { it.isNotBlank() }
                .joinToString("，"),
        )
        views.setOnClickPendingIntent(R.id.dostack_month_cell, intent)
        return views
    }
}

/*
 * Keeps pending widget actions as one JSON array string in private shared preferences, with all
 * public methods synchronized on a single lock so their read-modify-write steps do not interleave
 * within the process. Every read goes through readAndPrune, which drops malformed entries, entries
 * older than seven days or stamped more than five minutes ahead, and keeps the newest 100. The
 * receiver enqueues actions; readJson returns the queue, acknowledge removes handled ids, and
 * pendingLabels gives per-item status text for rendering.
 */
package expo.modules.dostackcalendarwidget

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Stores a small, bounded queue of pending widget actions. */
object DoStackHomeWidgetActionStore {
    private const val PREFERENCES = "dostack_home_widget_actions"
    private const val PENDING_ACTIONS = "pending_actions"
    /**
     * trimToLimit keeps the last 100 entries in array order, which is insertion order because
     * enqueue appends.
     */
    private const val MAX_ACTIONS = 100
    /**
     * Seven days, 604,800,000 ms.
     */
    private const val MAX_ACTION_AGE_MILLIS = 7L * 24L * 60L * 60L * 1000L
    private const val PENDING_SYNC_AFTER_MILLIS = 30_000L
    private val lock = Any()

    fun enqueue(
        context: Context,
        type: String,
        scopeId: String,
        itemId: String,
        date: String
    ): String? = synchronized(lock) {
        val now = System.currentTimeMillis()
        // An action with the same type, scope, item and date is reused instead of queued twice.
        val actions = readAndPrune(context, now)
        for (index in 0 until actions.length()) {
            // Repeated taps on the same item reuse the already queued action.
            val existing = actions.optJSONObject(index) ?: continue
            if (
                existing.optString("type") == type &&
                existing.optString("scopeId") == scopeId &&
                existing.optString("itemId") == itemId &&
                existing.optString("date") == date
            ) {
                val existingId = existing.optString("id")
                // An entry with a blank id does not count as a duplicate, so a new action is
                // created.
                if (existingId.isNotBlank()) return@synchronized existingId
            }
        }
        val actionId = UUID.randomUUID().toString()
        val action = JSONObject()
            .put("id", actionId)
            .put("type", type)
            .put("scopeId", scopeId)
            .put("itemId", itemId)
            .put("date", date)
            .put("createdAt", formatTimestamp(now))
        actions.put(action)
        // With 100 entries already stored, appending makes 101 and trimming drops the first,
        // oldest one.
        val updated = trimToLimit(actions)
        // commit writes synchronously; a failed write returns null, so the receiver neither
        // redraws nor starts the service.
        if (!write(context, updated)) return@synchronized null
        actionId
    }

    /**
     * Maps each matching itemId to a status label: an action created at now minus 45,000 ms gives
     * 45,000 >= 30,000, so it gets the waiting-for-sync label. A later entry for the same itemId
     * overwrites the earlier label.
     */
    fun pendingLabels(
        context: Context,
        type: String,
        scopeId: String,
        date: String,
        nowMillis: Long = System.currentTimeMillis()
    ): Map<String, String> {
        val labels = mutableMapOf<String, String>()
        synchronized(lock) {
            val actions = readAndPrune(context, nowMillis)
            for (index in 0 until actions.length()) {
                val action = actions.optJSONObject(index) ?: continue
                if (
                    action.optString("type") == type &&
                    action.optString("scopeId") == scopeId &&
                    action.optString("date") == date
                ) {
                    val itemId = action.optString("itemId")
                    val createdAt = parseTimestamp(action.optString("createdAt")) ?: continue
                    if (itemId.isBlank()) continue
                    // Actions older than 30 seconds are shown as waiting for sync.
                    labels[itemId] = if (nowMillis - createdAt >= PENDING_SYNC_AFTER_MILLIS) {
                        "待同步"
                    } else {
                        "处理中…"
                    }
                }
            }
        }
        return labels
    }

    fun readJson(context: Context): String = synchronized(lock) {
        val actions = readAndPrune(context, System.currentTimeMillis())
        // Persist the pruned list so expired actions are also removed from storage.
        write(context, actions)
        actions.toString()
    }

    fun acknowledge(context: Context, idsJson: String): Boolean = synchronized(lock) {
        // Malformed JSON returns false before the queue is read or written.
        val ids = try {
            val array = JSONArray(idsJson)
            buildSet<String> {
                for (index in 0 until array.length()) {
                    // Blank IDs are skipped.
                    val id = array.optString(index)
                    if (id.isNotBlank()) add(id)
                }
            }
        } catch (_: Exception) {
            return false
        }
        val current = readAndPrune(context, System.currentTimeMillis())
        val remaining = JSONArray()
        for (index in 0 until current.length()) {
            val action = current.optJSONObject(index) ?: continue
            // Unknown ids are ignored, and entries without an id stay because blank ids never
            // enter the set.
            if (action.optString("id") !in ids) remaining.put(action)
        }
        // Returns false when the updated queue could not be written.
        write(context, remaining)
    }

    private fun readAndPrune(context: Context, nowMillis: Long): JSONArray {
        val raw = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(PENDING_ACTIONS, null)
            ?: return JSONArray()
        val source = try {
            JSONArray(raw)
        } catch (_: Exception) {
            // Corrupt stored JSON is treated as an empty queue, and the next write replaces it.
            return JSONArray()
        }
        val oldest = nowMillis - MAX_ACTION_AGE_MILLIS
        val pruned = JSONArray()
        for (index in 0 until source.length()) {
            val action = source.optJSONObject(index) ?: continue
            val createdAt = parseTimestamp(action.optString("createdAt")) ?: continue
            // Keeps entries with createdAt from now minus seven days up to now plus 300,000 ms;
            // entries stamped further in the future are dropped.
            if (createdAt >= oldest && createdAt <= nowMillis + 5 * 60_000L) pruned.put(action)
        }
        // Prune before truncating so a full queue of expired actions cannot displace newer taps.
        return trimToLimit(pruned)
    }

    private fun trimToLimit(actions: JSONArray): JSONArray {
        val trimmed = JSONArray()
        // The start index is max(length - 100, 0); for 130 entries copying begins at index 30.
        for (index in (actions.length() - MAX_ACTIONS).coerceAtLeast(0) until actions.length()) {
            actions.optJSONObject(index)?.let(trimmed::put)
        }
        return trimmed
    }

    private fun write(context: Context, actions: JSONArray): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(PENDING_ACTIONS, actions.toString())
            .commit()

    /**
     * Formats the time as UTC with milliseconds and a literal Z suffix, the only form
     * parseTimestamp accepts.
     */
    private fun formatTimestamp(value: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(value))

    /**
     * Returns null on any parse failure, which makes readAndPrune and pendingLabels skip the
     * entry.
     */
    private fun parseTimestamp(value: String): Long? = try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // Strict parsing rejects impossible dates such as month 13.
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(value)?.time
    } catch (_: Exception) {
        null
    }
}

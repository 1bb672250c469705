/*
 * Stores one calendar snapshot as JSON text in private shared preferences and reads it back.
 * Missing or unparsable data becomes an empty JSONObject when reading and writing alike.
 */
package expo.modules.dostackcalendarwidget

import android.content.Context

import org.json.JSONObject

internal object CalendarWidgetStore {
    private const val PREFERENCES = "dostack_calendar_widget"
    private const val SNAPSHOT = "calendar_snapshot"

    fun read(context: Context): JSONObject {
        val encoded = context
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(SNAPSHOT, null)
            ?: return JSONObject()
        // Callers never get null or an exception: nothing stored and unparsable text both yield an
        // empty object.
        return try {
            JSONObject(encoded)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    fun write(context: Context, value: String) {
        // Writes hold WidgetRefreshCommit.lock, so they are serialized with any other code using
        // that lock. Input that is not a JSON object is stored as "{}", and apply() commits to
        // disk asynchronously.
        synchronized(WidgetRefreshCommit.lock) {
            val encoded = try {
                JSONObject(value).toString()
            } catch (_: Exception) {
                JSONObject().toString()
            }
            context
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(SNAPSHOT, encoded)
                .apply()
        }
    }
}

/*
 * Stores one JSON snapshot for the home widgets in private shared preferences and labels it
 * UNINITIALIZED, STALE or READY each time it is read. Writes hold WidgetRefreshCommit.lock and
 * save the text as JSON. Reads parse the text and pass it to classify, which checks the version,
 * the scope id, the ISO day and the UTC generation time against the current local day.
 * readLockscreen puts the optional nested lockscreen fields over the flat ones and then classifies
 * again.
 */
package expo.modules.dostackcalendarwidget

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal object HomeWidgetStore {
  private const val PREFERENCES = "dostack_home_widgets"
  private const val SNAPSHOT = "home_snapshot"
  const val CURRENT_VERSION = 2
  private const val MAX_SCOPE_ID_LENGTH = 256
  private const val MAX_SNAPSHOT_AGE_MILLIS = 24L * 60L * 60L * 1_000L
  /**
   * Generation times up to five minutes ahead of the device clock are accepted, and anything
   * further ahead counts as stale.
   */
  private const val FUTURE_CLOCK_TOLERANCE_MILLIS = 5L * 60L * 1_000L
  private val ISO_DATE_PATTERN = Regex("""\d{4}-\d{2}-\d{2}""")
  private val GENERATED_AT_PATTERN = Regex(
    """\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}\.\d{3}Z"""
  )

  fun read(context: Context): HomeWidgetSnapshot {
    val raw = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
      .getString(SNAPSHOT, null)
      ?: return HomeWidgetSnapshot(JSONObject(), HomeWidgetSnapshotStatus.UNINITIALIZED)

    val value = try {
      JSONObject(raw)
    } catch (_: Exception) {
      return HomeWidgetSnapshot(JSONObject(), HomeWidgetSnapshotStatus.UNINITIALIZED)
    }

    return classify(value)
  }

  /**
   * Bad input is saved as an empty object, which later reads as UNINITIALIZED because it has no
   * version. apply() updates the in-memory preferences at once and writes them to disk later.
   */
  fun write(context: Context, value: String) {
    synchronized(WidgetRefreshCommit.lock) {
      // Invalid JSON is stored as an empty object.
      val normalized = try {
        JSONObject(value).toString()
      } catch (_: Exception) {
        JSONObject().toString()
      }

      context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putString(SNAPSHOT, normalized)
        .apply()
    }
  }

  fun readJson(context: Context): String = read(context).value.toString()

  fun readLockscreen(context: Context): HomeWidgetSnapshot {
    // The status from read is thrown away; only its JSON is reused, and it is classified again
    // after the override.
    val value = JSONObject(readJson(context))
    // Prefer the lockscreen-only date fields when they are present, and keep
    // the flat fields as a fallback.
    val lockscreen = value.optJSONObject("lockscreen")
    if (lockscreen != null) {
      value.put("today", lockscreen.optString("today", value.optString("today")))
      value.put("generatedAt", lockscreen.optString("generatedAt", value.optString("generatedAt")))
    }
    return classify(value)
  }

  // Keep the version and local-day checks in one place.
  internal fun classify(
    value: JSONObject,
    nowMillis: Long = System.currentTimeMillis()
  ): HomeWidgetSnapshot {
    if (value.optInt("version", -1) != CURRENT_VERSION) {
      return HomeWidgetSnapshot(value, HomeWidgetSnapshotStatus.UNINITIALIZED)
    }

    val storageScopeId = value.optString("storageScopeId")
    val today = value.optString("today")
    val generatedAt = value.optString("generatedAt")
    val generatedAtMillis = parseGeneratedAt(generatedAt)
    if (!isValidStorageScopeId(storageScopeId) ||
      !isValidIsoDate(today) ||
      generatedAtMillis == null
    ) {
      return HomeWidgetSnapshot(value, HomeWidgetSnapshotStatus.UNINITIALIZED)
    }

    val currentDay = formatLocalDate(nowMillis)
    val generationAgeMillis = nowMillis - generatedAtMillis
    // Example: if generatedAt is 25 hours before now, the age is over one day and the snapshot is
    // stale. If generatedAt is 10 minutes in the future, the age is below minus five minutes and
    // it is stale too.
    val stale = today != currentDay ||
      formatLocalDate(generatedAtMillis) != currentDay ||
      generationAgeMillis > MAX_SNAPSHOT_AGE_MILLIS ||
      generationAgeMillis < -FUTURE_CLOCK_TOLERANCE_MILLIS
    return HomeWidgetSnapshot(
      value,
      if (stale) HomeWidgetSnapshotStatus.STALE else HomeWidgetSnapshotStatus.READY
    )
  }

  private fun isValidIsoDate(value: String): Boolean {
    // The regex checks the whole string, because parse alone accepts a valid prefix. The strict
    // parse then rejects dates such as February 30.
    if (!ISO_DATE_PATTERN.matches(value)) return false
    return try {
      SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(value) != null
    } catch (_: Exception) {
      false
    }
  }

  private fun isValidStorageScopeId(value: String): Boolean {
    if (value == "guest") return true
    // A non-empty suffix is needed after the eight-character account: prefix, so plain account:
    // fails.
    return value.length in 9..MAX_SCOPE_ID_LENGTH && value.startsWith("account:")
  }

  private fun parseGeneratedAt(value: String): Long? {
    if (!GENERATED_AT_PATTERN.matches(value)) return null
    return try {
      SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("UTC")
      }.parse(value)?.time
    } catch (_: Exception) {
      null
    }
  }

  /**
   * This uses the device's default time zone, so today must name the local calendar day.
   */
  private fun formatLocalDate(timestamp: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timestamp))
}

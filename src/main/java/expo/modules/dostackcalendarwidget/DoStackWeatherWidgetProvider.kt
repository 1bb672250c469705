/*
 * Builds the weather widget from the snapshot's "weather" object in a compact or full layout,
 * chosen by size. Tapping anywhere opens the weather deep link. When the snapshot is not ready,
 * placeholders and the snapshot message are shown. When it is ready, each field falls back to a
 * placeholder if "available" is false or its key is missing. Only the full layout binds the daily
 * rows.
 */
package expo.modules.dostackcalendarwidget

import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject

class DoStackWeatherWidgetProvider : DoStackSnapshotWidgetProvider() {
    override fun createViews(context: Context, homeSnapshot: HomeWidgetSnapshot, options: Bundle): RemoteViews {
        val weatherSnapshot = homeSnapshot.value
        val compact = HomeWidgetViews.isCompact(options, 114)
        val views = RemoteViews(context.packageName, if (compact) R.layout.dostack_weather_widget_compact else R.layout.dostack_weather_widget)
        views.setOnClickPendingIntent(R.id.dostack_weather_root, HomeWidgetViews.deepLink(context, "dostack://weather"))
        if (!homeSnapshot.isReady) {
            views.setTextViewText(R.id.dostack_weather_city, "天气")
            views.setTextViewText(R.id.dostack_weather_symbol, "☁")
            views.setTextViewText(R.id.dostack_weather_temp, "--")
            views.setTextViewText(R.id.dostack_weather_summary, homeSnapshot.message)
            // The same visibleRows arguments as the ready path keep the row count consistent
            // between the two states.
            if (!compact) HomeWidgetViews.bindWeatherRows(views, JSONArray(), HomeWidgetViews.visibleRows(options, 80, 34, 0, 7))
            return views
        }
        val weather = weatherSnapshot.optJSONObject("weather") ?: JSONObject()
        // A missing "available" reads as false, which sends every field below to its fallback.
        val available = weather.optBoolean("available")
        views.setTextViewText(R.id.dostack_weather_city, weather.optString("city", "天气"))
        views.setTextViewText(R.id.dostack_weather_symbol, if (available) weather.optString("symbol", "☁") else "☁")
        // optInt drops the fraction of a decimal value, so 21.7 is shown as "21°".
        views.setTextViewText(
            R.id.dostack_weather_temp,
            if (available && weather.has("temp")) "${weather.optInt("temp")}°" else "--",
        )
        // Both bounds must be present; for example, tempMin 18 and tempMax 26 give "18° / 26°".
        val range = if (available && weather.has("tempMin") && weather.has("tempMax")) "${weather.optInt("tempMin")}° / ${weather.optInt("tempMax")}°" else ""
        val humidity = if (available && weather.has("humidity")) "湿度 ${weather.optInt("humidity")}%" else ""
        views.setTextViewText(
            R.id.dostack_weather_summary,
            if (available) listOf(weather.optString("condition"), range, humidity).filter(String::isNotBlank).joinToString(" · ") else "打开 DoStack 刷新天气",
        )
        // The compact layout never binds daily rows.
        if (!compact) {
            HomeWidgetViews.bindWeatherRows(views, weather.optJSONArray("daily") ?: JSONArray(), HomeWidgetViews.visibleRows(options, 80, 34, 0, 7))
        }
        return views
    }
}

package expo.modules.dostackcalendarwidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the hosts do in tests: the app's JavaScript, the launcher, and the snapshots the app builds. */
object TestHost {
  val app: Application get() = RuntimeEnvironment.getApplication()

  fun <T : Module> module(module: T): T = module.apply { appContext = AppContext(reactContext = app) }

  fun today(offsetDays: Int = 0): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + offsetDays * 86_400_000L))

  fun generatedAt(millis: Long = System.currentTimeMillis()): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(Date(millis))

  /** A ready home snapshot (version 2) of scope account:test with the given sections. */
  fun home(vararg sections: Pair<String, Any>, today: String = today()): JSONObject =
    JSONObject().put("version", 2).put("storageScopeId", "account:test").put("today", today)
      .put("generatedAt", generatedAt()).apply { sections.forEach { put(it.first, it.second) } }

  /** A ready calendar snapshot (version 1) with the given fields. */
  fun calendar(vararg fields: Pair<String, Any>, today: String = today()): JSONObject =
    JSONObject().put("version", 1).put("storageScopeId", "account:test").put("today", today)
      .put("generatedAt", generatedAt()).apply { fields.forEach { put(it.first, it.second) } }

  fun items(vararg items: JSONObject) = JSONObject().put("items", JSONArray(items.toList())).put("total", items.size)

  fun storeHome(value: JSONObject) = HomeWidgetStore.write(app, value.toString())

  fun storeCalendar(value: JSONObject) = CalendarWidgetStore.write(app, value.toString())

  /** Places a widget as the launcher does (the provider's onUpdate runs) with the given min size. */
  fun place(provider: Class<out AppWidgetProvider>, width: Int = 250, height: Int = 250): Int {
    val manager = AppWidgetManager.getInstance(app)
    val id = shadowOf(manager).createWidget(provider, R.layout.dostack_calendar_widget_status)
    val options = Bundle().apply {
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
    }
    manager.updateAppWidgetOptions(id, options)
    provider.getDeclaredConstructor().newInstance().onUpdate(app, manager, intArrayOf(id))
    return id
  }

  /** The widget's current view as the launcher shows it. */
  fun view(widgetId: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)

  /** The texts of the visible TextViews under a view, in layout order. */
  fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  fun texts(widgetId: Int): List<String> = texts(view(widgetId))

  fun <T : View> find(widgetId: Int, id: Int): T = view(widgetId).findViewById<T>(id)!!

  fun apply(views: android.widget.RemoteViews): View = views.apply(app, FrameLayout(app))
}

/*
 * Runs a widget render action. If the action throws, it logs the error class, saves the failure
 * time and class name in a health preferences file, and replaces the widget with a plain text view
 * that opens the app's launch activity when tapped.
 */
package expo.modules.dostackcalendarwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log
import android.widget.RemoteViews

internal object WidgetUpdateGuard {
  fun render(
    context: Context,
    widgetId: Int,
    action: () -> Unit
  ) {
    try {
      action()
    } catch (error: Exception) {
      Log.w("DoStackWidgets", "render failed id=$widgetId type=${error.javaClass.simpleName}")
      context.getSharedPreferences("dostack_widget_health", Context.MODE_PRIVATE)
        .edit()
        .putLong("lastFailureAt", System.currentTimeMillis())
        .putString("lastError", error.javaClass.simpleName)
        .apply()
      val fallback = RemoteViews("android", android.R.layout.simple_list_item_1)
      fallback.setTextViewText(android.R.id.text1, "组件更新失败，请打开 DoStack 重试")
      val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
      if (launch != null) {
        // Using widgetId as the request code gives each widget its own PendingIntent, so one
        // widget's intent does not replace another's.
        val pending = PendingIntent.getActivity(
          context,
          widgetId,
          launch,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        fallback.setOnClickPendingIntent(android.R.id.text1, pending)
      }
      // If this fallback update fails, the error is only logged and not rethrown.
      try {
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, fallback)
      } catch (fallbackError: Exception) {
        Log.w("DoStackWidgets", "fallback failed id=$widgetId type=${fallbackError.javaClass.simpleName}")
      }
    }
  }
}

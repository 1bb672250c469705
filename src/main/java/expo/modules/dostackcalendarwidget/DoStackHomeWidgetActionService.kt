/*
 * Headless JS service that turns its start intent into a config for the DoStackHomeWidgetAction
 * task, passing the actionId extra and a refreshPanel boolean extra to JS as task data.
 */
package expo.modules.dostackcalendarwidget

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/** Runs queued widget actions as a headless JS task. */
class DoStackHomeWidgetActionService : HeadlessJsTaskService() {
    companion object {
        const val TASK_NAME = "DoStackHomeWidgetAction"
    }

    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        val actionId = intent?.getStringExtra(DoStackHomeWidgetActionReceiver.EXTRA_ACTION_ID)
            .orEmpty()
        val refreshPanel = intent?.getBooleanExtra("refreshPanel", false) == true
        // With neither an action id nor refreshPanel, no config is returned and no task runs.
        if (actionId.isBlank() && !refreshPanel) return null
        val data = Arguments.createMap().apply {
            putString("actionId", actionId)
            putBoolean("refreshPanel", refreshPanel)
        }
        // Gives the task 15,000 ms and allows it to run while the app is in the foreground.
        return HeadlessJsTaskConfig(TASK_NAME, data, 15_000, true)
    }
}

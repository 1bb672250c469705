/*
 * Runs one scheduled background job that refreshes widgets through the React Native headless task
 * "DoStackHomeWidgetAction". It gets or starts the React context, launches the task, and reports
 * the job done when the task ends or after 30 seconds. The parameters field marks a live job, and
 * it is cleared first wherever the job ends so that later callbacks do nothing. Callbacks are
 * moved onto the main-thread handler. On finish, a retry is requested while
 * DoStackWidgetSemanticRefreshScheduler.needsRebuild is still true.
 */
package expo.modules.dostackcalendarwidget

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener

class DoStackWidgetRefreshJobService : JobService(), HeadlessJsTaskEventListener {
    /**
     * Non-null only while the job is live; finish, onStopJob and the early return in onStartJob
     * set it to null, and start and the deferred listener check it.
     */
    internal var parameters: JobParameters? = null
    internal var listener: ReactInstanceEventListener? = null
    private var taskContext: HeadlessJsTaskContext? = null
    /**
     * Id of the running headless task; while non-null it also stops start from launching a second
     * task.
     */
    private var taskId: Int? = null
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Reports the job with retry=true, so the system applies the backoff set in request.
     */
    private val timeout = Runnable { finish(true) }

    override fun onStartJob(params: JobParameters): Boolean {
        parameters = params
        // If there is no ReactApplication or no host, returning false tells the system no work is
        // pending.
        val reactHost = (application as? ReactApplication)?.reactHost
        if (reactHost == null) {
            parameters = null
            return false
        }
        // Give up and ask for a retry if the headless task does not finish in time.
        handler.postDelayed(timeout, 30_000L)
        val context = reactHost.currentReactContext
        if (context != null) {
            start(context)
        } else {
            // Used only when no context exists yet: it removes itself, then posts start to the
            // main thread, which is skipped if the job already ended.
            val listener = object : ReactInstanceEventListener {
                override fun onReactContextInitialized(context: ReactContext) {
                    reactHost.removeReactInstanceEventListener(this)
                    this@DoStackWidgetRefreshJobService.listener = null
                    handler.post {
                        if (parameters != null) {
                            start(context)
                        }
                    }
                }
            }
            this.listener = listener
            reactHost.addReactInstanceEventListener(listener)
            reactHost.start()
        }
        // The work continues asynchronously, so finish must later call jobFinished.
        return true
    }

    internal fun start(context: ReactContext) {
        // Ignores calls after the job ended and a second call while a task is already running.
        if (parameters == null || taskId != null) return
        val instance = HeadlessJsTaskContext.getInstance(context)
        taskContext = instance
        instance.addTaskEventListener(this)
        // The task gets a 20-second timeout, shorter than the 30-second job timeout, and may run
        // while the app is in the foreground.
        taskId = instance.startTask(
            HeadlessJsTaskConfig(
                "DoStackHomeWidgetAction",
                Arguments.createMap().apply { putBoolean("refreshWidgets", true) },
                20_000L,
                true,
            ),
        )
    }

    override fun onHeadlessJsTaskStart(taskId: Int) = Unit

    /**
     * The shared task context reports every task, possibly off the main thread, so the id is
     * compared on the handler before finishing.
     */
    override fun onHeadlessJsTaskFinish(taskId: Int) {
        handler.post {
            if (this.taskId == taskId) finish(DoStackWidgetSemanticRefreshScheduler.needsRebuild(this))
        }
    }

    /**
     * Can be called again safely; it drops the timeout, the pending listener and the task
     * subscription.
     */
    private fun detach() {
        handler.removeCallbacks(timeout)
        listener?.let { (application as? ReactApplication)?.reactHost?.removeReactInstanceEventListener(it) }
        listener = null
        taskContext?.removeTaskEventListener(this)
        taskContext = null
        taskId = null
    }

    private fun finish(retry: Boolean) {
        // Only the first of the timeout and the task-finish callbacks reports to the system,
        // because the second finds parameters null.
        val parameters = parameters ?: return
        this.parameters = null
        detach()
        jobFinished(parameters, retry)
    }

    /**
     * The system stopped the job; returning true asks for a reschedule, and jobFinished is not
     * called.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        parameters = null
        detach()
        return true
    }

    override fun onDestroy() {
        detach()
        super.onDestroy()
    }

    companion object {
        private const val JOB_ID = 20_261_009

        fun request(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
            // A job with this fixed id that is already pending is kept, not replaced.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            // It runs as soon as constraints allow, and retries back off exponentially from 60
            // seconds.
            scheduler.schedule(
                JobInfo.Builder(
                    JOB_ID,
                    ComponentName(context, DoStackWidgetRefreshJobService::class.java),
                )
                    .setMinimumLatency(0L)
                    .setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build(),
            )
        }
    }
}

// Stand-in for React Native's HeadlessJsTaskService: a Service that runs a headless JS task per start.
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener

abstract class HeadlessJsTaskService : Service(), HeadlessJsTaskEventListener {
  private val activeTasks = mutableSetOf<Int>()
  private var taskContext: HeadlessJsTaskContext? = null

  /** The task to run for this start, or null for none. */
  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = getTaskConfig(intent)
    // React Native's service returns START_NOT_STICKY here without stopping itself, whereas this
    // stub also calls stopSelf when no task is active.
    if (config == null) {
      if (activeTasks.isEmpty()) stopSelf()
      return START_NOT_STICKY
    }
    val reactHost = checkNotNull((application as? ReactApplication)?.reactHost) { "the application has no ReactHost" }
    val context = reactHost.currentReactContext
    if (context != null) {
      startTask(context, config)
    } else {
      reactHost.addReactInstanceEventListener(object : ReactInstanceEventListener {
        override fun onReactContextInitialized(context: ReactContext) {
          reactHost.removeReactInstanceEventListener(this)
          startTask(context, config)
        }
      })
      reactHost.start()
    }
    return START_REDELIVER_INTENT
  }

  /**
   * Unlike React Native's startTask, which acquires the wake lock itself, this one never calls
   * acquireWakeLockNow.
   */
  private fun startTask(context: ReactContext, config: HeadlessJsTaskConfig) {
    val taskContext = HeadlessJsTaskContext.getInstance(context)
    this.taskContext = taskContext
    taskContext.addTaskEventListener(this)
    activeTasks.add(taskContext.startTask(config))
  }

  override fun onHeadlessJsTaskStart(taskId: Int) = Unit

  override fun onHeadlessJsTaskFinish(taskId: Int) {
    if (activeTasks.remove(taskId) && activeTasks.isEmpty()) stopSelf()
  }

  override fun onDestroy() {
    taskContext?.removeTaskEventListener(this)
    releaseWakeLock()
    super.onDestroy()
  }

  companion object {
    private var wakeLock: PowerManager.WakeLock? = null

    /** Keeps the CPU awake until the service is destroyed, so the task can run with the screen off. */
    @JvmStatic
    @Synchronized
    fun acquireWakeLockNow(context: Context) {
      if (wakeLock?.isHeld == true) return
      val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.name)
        .apply {
          setReferenceCounted(false)
          acquire()
        }
    }

    @Synchronized
    private fun releaseWakeLock() {
      wakeLock?.takeIf { it.isHeld }?.release()
      wakeLock = null
    }
  }
}

// Stand-in for React Native's HeadlessJsTaskContext: the headless JS tasks running in one React context.
package com.facebook.react.jstasks

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet

class HeadlessJsTaskContext private constructor() {
  private val listeners = CopyOnWriteArraySet<HeadlessJsTaskEventListener>()
  private val tasks = LinkedHashMap<Int, HeadlessJsTaskConfig>()
  private var lastTaskId = 0
  private val handler = Handler(Looper.getMainLooper())

  fun addTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners.add(listener)
  }

  fun removeTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners.remove(listener)
  }

  /** The running tasks by id, each with its key and data, for whoever plays the JavaScript side. */
  fun runningTasks(): Map<Int, HeadlessJsTaskConfig> = synchronized(tasks) { tasks.toMap() }

  fun startTask(config: HeadlessJsTaskConfig): Int {
    val taskId = synchronized(tasks) { (++lastTaskId).also { tasks[it] = config } }
    listeners.forEach { it.onHeadlessJsTaskStart(taskId) }
    if (config.timeout > 0) handler.postDelayed({ finishTask(taskId) }, config.timeout)
    return taskId
  }

  /** Called when the JavaScript task resolves, or by its timeout; a task ends only once. */
  fun finishTask(taskId: Int) {
    synchronized(tasks) { tasks.remove(taskId) } ?: return
    listeners.forEach { it.onHeadlessJsTaskFinish(taskId) }
  }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic
    fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      synchronized(instances) { instances.getOrPut(context) { HeadlessJsTaskContext() } }
  }
}

// Stand-in for React Native's HeadlessJsTaskEventListener: told when a headless JS task starts and ends.
package com.facebook.react.jstasks

interface HeadlessJsTaskEventListener {
  fun onHeadlessJsTaskStart(taskId: Int)

  fun onHeadlessJsTaskFinish(taskId: Int)
}

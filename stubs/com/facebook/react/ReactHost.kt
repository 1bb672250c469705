// Stand-in for React Native's ReactHost: makes the application's React context on start.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.ReactContext

class ReactHost(private val application: Application) {
  private val listeners = mutableListOf<ReactInstanceEventListener>()

  var currentReactContext: ReactContext? = null
    private set

  fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    synchronized(listeners) { listeners.add(listener) }
  }

  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    synchronized(listeners) { listeners.remove(listener) }
  }

  /** Creates the React context once and tells the listeners; a started host stays as it is. */
  fun start() {
    if (currentReactContext != null) return
    val context = ReactContext(application)
    currentReactContext = context
    synchronized(listeners) { listeners.toList() }.forEach { it.onReactContextInitialized(context) }
  }
}

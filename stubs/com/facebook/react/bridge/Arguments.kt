// Stand-in for React Native's Arguments and WritableMap: the data handed to a headless JS task.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap() = WritableMap()
}

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  /** What the JavaScript side receives. */
  fun toHashMap() = HashMap(values)
}

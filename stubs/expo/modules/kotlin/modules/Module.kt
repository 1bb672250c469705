// Stand-in for Expo modules core's Module: the base class the Expo host creates modules from.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host before any function is called. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  private val definitionData by lazy { definition() }

  /** Calls an AsyncFunction the way JavaScript does; what it throws rejects the call. */
  fun call(name: String, vararg args: Any?): Any? = definitionData.call(name, *args)
}

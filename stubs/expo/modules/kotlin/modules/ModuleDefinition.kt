// Stand-in for Expo modules core's ModuleDefinition DSL: a module's name and its AsyncFunctions.
package expo.modules.kotlin.modules

/**
 * Runs each named AsyncFunction synchronously when called, unlike Expo, which returns a promise.
 */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, Pair<Int, (List<Any?>) -> Any?>>,
) {
  /** Arguments come as the JS bridge passes them: Boolean, Double for numbers, String. */
  fun call(function: String, vararg args: Any?): Any? {
    val (arity, body) = requireNotNull(functions[function]) { "$name has no function $function" }
    require(args.size == arity) { "$name.$function takes $arity arguments, got ${args.size}" }
    return body(args.toList())
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, Pair<Int, (List<Any?>) -> Any?>>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = 0 to { _ -> body() }
  }

  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    // Casts arguments unchecked, unlike Expo, which converts them to the declared types.
    functions[name] = 1 to { a -> body(a[0] as P0) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1) -> Any?) {
    functions[name] = 2 to { a -> body(a[0] as P0, a[1] as P1) }
  }

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Any?) {
    functions[name] = 3 to { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  }

  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> Any?) {
    functions[name] = 4 to { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }
  }

  fun build() = ModuleDefinitionData(name, functions.toMap())
}

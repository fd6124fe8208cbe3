// Stand-in for Expo's module definition DSL (Expo runs on React Native, whose Android-only native
// libraries do not load on the JVM): the builder calls that the app's modules use. Functions run
// on the caller's thread, whatever queue runOnQueue names; events need no declaring to be sent.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.Queues

class ModuleFunction(private val body: (List<Any?>) -> Any?) {
  fun runOnQueue(queue: Queues) = this

  fun call(args: List<Any?>): Any? = body(args)
}

class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, ModuleFunction>,
    val onCreate: (() -> Unit)?,
    val onDestroy: (() -> Unit)?,
    val onBackground: (() -> Unit)?,
    val onForeground: (() -> Unit)?,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, ModuleFunction>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onBackground: (() -> Unit)? = null
  private var onForeground: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) = Unit

  private fun add(name: String, body: (List<Any?>) -> Any?) = ModuleFunction(body).also { functions[name] = it }

  fun <R> Function(name: String, body: () -> R) = add(name) { body() }

  fun <R> AsyncFunction(name: String, body: () -> R) = add(name) { body() }

  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) =
      add(name) { body(it[0] as P0, it[1] as P1) }

  fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
      add(name) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onBackground = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onForeground = body
  }

  fun build() = ModuleDefinitionData(name, functions, onCreate, onDestroy, onBackground, onForeground)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

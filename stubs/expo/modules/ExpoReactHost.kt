// Stand-in for the React host with Expo's modules: React Native runs the app's JavaScript on
// Android-only native libraries that do not load on the JVM. This host does the native side: when
// the main activity starts, it creates one instance of each module that the app registers
// (ExpoModulesPackageList), gives it its context and runs OnCreate; the activity's resume and pause
// reach the modules, and destroy() ends them. A caller standing in for the JavaScript calls a
// module's function by name and listens to the modules' events.
package expo.modules

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.facebook.react.ReactHost
import expo.modules.core.ModuleRegistry
import expo.modules.interfaces.taskManager.TaskManagerInterface
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CopyOnWriteArrayList

class ExpoReactHost(private val context: Context) : ReactHost {
  private val listeners = CopyOnWriteArrayList<(module: String, event: String, body: Bundle?) -> Unit>()
  val taskManager = TaskManager()
  private val registry = ModuleRegistry(listOf(taskManager))
  val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  var mainComponentName: String? = null
    private set

  override fun start(mainComponentName: String) {
    this.mainComponentName = mainComponentName
    if (modules.isNotEmpty()) return
    ExpoModulesPackageList.getModulesList().forEach { type ->
      val module = type.getDeclaredConstructor().newInstance()
      // The definition's bodies read appContext only when they run, so it can be set afterwards.
      val definition = module.definition()
      module.appContext = AppContext(context, registry) { event, body -> listeners.forEach { it(definition.name, event, body) } }
      modules[definition.name] = module to definition
      definition.onCreate?.invoke()
    }
  }

  override fun onHostResume(activity: Activity?) = modules.values.forEach { it.second.onForeground?.invoke() }

  override fun onHostPause(activity: Activity?) = modules.values.forEach { it.second.onBackground?.invoke() }

  fun destroy() {
    modules.values.forEach { it.second.onDestroy?.invoke() }
    modules.clear()
  }

  fun call(module: String, function: String, vararg args: Any?): Any? =
    modules.getValue(module).second.functions.getValue(function).call(args.toList())

  fun addListener(listener: (module: String, event: String, body: Bundle?) -> Unit) {
    listeners += listener
  }

  /** The task manager of the registry: it keeps the names of the registered tasks. */
  class TaskManager : TaskManagerInterface {
    val taskNames: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())

    override fun registerTask(taskName: String, consumerClass: Class<*>?, options: Map<String, Any?>?) {
      taskNames += taskName
    }

    override fun unregisterTask(taskName: String, consumerClass: Class<*>?) {
      taskNames -= taskName
    }
  }
}

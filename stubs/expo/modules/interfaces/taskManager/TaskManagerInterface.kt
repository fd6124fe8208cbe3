// Stand-in for Expo's TaskManagerInterface (Expo runs on React Native, whose Android-only native
// libraries do not load on the JVM): background tasks registered and unregistered by name.
package expo.modules.interfaces.taskManager

interface TaskManagerInterface {
  fun registerTask(taskName: String, consumerClass: Class<*>?, options: Map<String, Any?>?)

  fun unregisterTask(taskName: String, consumerClass: Class<*>?)
}

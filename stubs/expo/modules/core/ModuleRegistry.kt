// Stand-in for Expo's legacy ModuleRegistry (Expo runs on React Native, whose Android-only native
// libraries do not load on the JVM): it finds an internal module by the interface it implements.
package expo.modules.core

class ModuleRegistry(private val internalModules: List<Any>) {
  fun <T> getModule(interfaceClass: Class<T>): T? =
      internalModules.firstOrNull { interfaceClass.isInstance(it) }?.let(interfaceClass::cast)
}

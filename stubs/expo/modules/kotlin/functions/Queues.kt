// Stand-in for Expo's function queues (Expo runs on React Native, whose Android-only native
// libraries do not load on the JVM).
package expo.modules.kotlin.functions

enum class Queues {
  MAIN,
  DEFAULT,
}

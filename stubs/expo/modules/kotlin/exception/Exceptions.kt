// Stand-in for Expo's exceptions (Expo runs on React Native, whose Android-only native libraries do
// not load on the JVM).
package expo.modules.kotlin.exception

class Exceptions {
  class ReactContextLost : RuntimeException("The React context has been lost")
}

// Stand-in for React Native's ReactApplication (React Native's native libraries do not load on the
// JVM): the application hands out its React host.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}

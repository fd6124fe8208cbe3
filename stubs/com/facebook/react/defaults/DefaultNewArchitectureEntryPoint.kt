// Stand-in for React Native's DefaultNewArchitectureEntryPoint (React Native's native libraries do
// not load on the JVM): the release level that the application sets before loading, and Fabric.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel

  val fabricEnabled: Boolean = true
}

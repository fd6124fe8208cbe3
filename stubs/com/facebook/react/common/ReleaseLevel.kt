// Stand-in for React Native's ReleaseLevel (React Native's native libraries do not load on the JVM).
package com.facebook.react.common

enum class ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE,
}

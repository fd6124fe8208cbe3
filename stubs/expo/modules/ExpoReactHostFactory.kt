// Stand-in for Expo's ExpoReactHostFactory: the real one builds React Native's host, which runs the
// app's JavaScript on Android-only native libraries that do not load on the JVM. It builds the
// stand-in host instead.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost = ExpoReactHost(context)
}

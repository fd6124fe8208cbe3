// Stand-in for Expo's SplashScreenManager: Expo runs on React Native, whose Android-only native
// libraries do not load on the JVM. Registration must come before the activity is created; this
// stand-in keeps the registered activity.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}

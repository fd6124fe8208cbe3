// Stand-in for Expo's ApplicationLifecycleDispatcher: Expo runs on React Native, whose Android-only
// native libraries do not load on the JVM. Expo hands these calls to the listeners of its packages;
// this app's modules add none, so the stand-in keeps what reached it.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var application: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  fun onApplicationCreate(application: Application) {
    this.application = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}

// Stand-in for Expo's Module (Expo runs on React Native, whose Android-only native libraries do not
// load on the JVM): a module defines its name, events, functions and lifecycle listeners, gets its
// AppContext from the host, and sends events to the JavaScript side.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle? = Bundle.EMPTY) = appContext.emit(name, body)
}

// Stand-in for Expo's AppContext (Expo runs on React Native, whose Android-only native libraries do
// not load on the JVM): the module's Android context, the legacy module registry, and the way its
// events go out to the JavaScript side.
package expo.modules.kotlin

import android.content.Context
import android.os.Bundle
import expo.modules.core.ModuleRegistry

class AppContext(
    val reactContext: Context?,
    val legacyModuleRegistry: ModuleRegistry,
    internal val emit: (event: String, body: Bundle?) -> Unit,
)

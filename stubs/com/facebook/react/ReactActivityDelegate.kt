// Stand-in for React Native's ReactActivityDelegate: React Native's own loads the app's JavaScript
// on Android-only native libraries that do not load on the JVM. This one starts the React host
// with the main component and hands it the activity's lifecycle.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(private val activity: Activity?, val mainComponentName: String?) {
  protected open val reactHost: ReactHost
    get() = (activity!!.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { reactHost.start(it) }
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  // No JavaScript runs here to take the back press, so the activity's default handles it.
  open fun onBackPressed(): Boolean = false
}

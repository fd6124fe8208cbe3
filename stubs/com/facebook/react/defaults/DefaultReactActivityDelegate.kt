// Stand-in for React Native's DefaultReactActivityDelegate (React Native's native libraries do not
// load on the JVM): the delegate that names the main component and whether Fabric renders it.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)

// Stand-in for React Native's ReactHost interface (its host runs JavaScript on Android-only native
// libraries): the members that the activity delegate calls. Expo's factory builds the one here.
package com.facebook.react

import android.app.Activity

interface ReactHost {
  fun start(mainComponentName: String)

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)
}

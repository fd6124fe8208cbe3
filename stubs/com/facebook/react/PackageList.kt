// Stand-in for the PackageList that React Native's autolinking writes: the app links no third-party
// React Native package, so the list is empty.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages = ArrayList<ReactPackage>()
}

/*
 * Sets up the React Native host for the app and forwards application lifecycle events to Expo
 * modules. onCreate sets the release level, loads React Native and then notifies Expo, in that
 * order.
 */
package com.galsavex.duroob

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, from the autolinked package list plus any packages added in the block
   * below.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
        applicationContext,
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
        }
    )
  }

  override fun onCreate() {
    super.onCreate()
    // "stable" upper-cases to "STABLE", so valueOf gives ReleaseLevel.STABLE; a name with no
    // matching constant falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Expo modules receive configuration changes only through this forward.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}

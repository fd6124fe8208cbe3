/*
 * Shared helpers and checks for starting the app under Robolectric. launch builds MainActivity
 * from the package's launcher intent and records every event the Expo host emits, receive runs
 * FileReceiveActivity on an intent and pumps the main looper until it finishes, and host returns
 * the application's ExpoReactHost. The tests check that startup reaches the lifecycle dispatcher,
 * the entry point, the splash screen and both modules, and how back presses and configuration
 * changes are handled.
 */
package com.galsavex.duroob

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import com.galsavex.duroob.fileopen.FileReceiveActivity
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHost
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Starts the app as a tap on its launcher icon does; events sent to the JavaScript side land in [events]. */
fun launch(events: MutableList<Pair<String, Bundle?>> = mutableListOf()): ActivityController<MainActivity> {
  val context = RuntimeEnvironment.getApplication()
  // The !! fails the test when the package declares no launcher entry.
  val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
  assertEquals(MainActivity::class.java.name, intent.component!!.className)
  val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  // The listener is added after setup, so events emitted during startup are not recorded. Each
  // write locks the list, and readers lock it too.
  host.addListener { _, event, body -> synchronized(events) { events += event to body } }
  return controller
}

/** Another app hands [intent] to the app; waits until the receiving activity has finished with it. */
fun receive(intent: Intent): ActivityController<FileReceiveActivity> {
  val controller = Robolectric.buildActivity(FileReceiveActivity::class.java, intent).setup()
  // Up to 500 rounds with a 10 ms pause each, about five seconds, so work that posts back to the
  // main looper has time to finish the activity.
  repeat(500) {
    shadowOf(Looper.getMainLooper()).idle()
    if (controller.get().isFinishing) return controller
    Thread.sleep(10)
  }
  throw AssertionError("the activity did not finish")
}

/**
 * The cast fails if the application's reactHost is not an ExpoReactHost.
 */
val host get() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost as ExpoReactHost

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test
  fun launcherStartsTheAppAndItsModules() {
    val activity = launch().get()
    assertSame(RuntimeEnvironment.getApplication(), ApplicationLifecycleDispatcher.application)
    // The entry point keeps the release level that was set before loading, and STABLE is expected.
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(activity, SplashScreenManager.registeredActivity)
    assertEquals("main", host.mainComponentName)
    // The order matches ExpoModulesPackageList.
    assertEquals(listOf("DuroobFileOpen", "DuroobNavigation"), host.modules.keys.toList())
  }

  @Test
  fun backFinishesOnCurrentAndroid() {
    val activity = launch().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backMovesTheTaskOnAndroid11AndBelow() {
    val activity = launch().get()
    val sdk = android.os.Build.VERSION.SDK_INT
    // SDK_INT is set to 30 (Android 11) only for the back press and restored in finally, so later
    // code sees the real level. At that level the activity must stay open instead of finishing.
    ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 30)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertFalse(activity.isFinishing)
  }

  @Test
  fun configurationChangeReachesExpo() {
    launch()
    val config = Configuration(RuntimeEnvironment.getApplication().resources.configuration)
    config.orientation = Configuration.ORIENTATION_LANDSCAPE
    // The change goes to the application, not the activity, and must still reach the dispatcher.
    RuntimeEnvironment.getApplication().onConfigurationChanged(config)
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, ApplicationLifecycleDispatcher.configuration!!.orientation)
  }
}

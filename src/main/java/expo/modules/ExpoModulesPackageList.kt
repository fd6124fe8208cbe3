package expo.modules

import com.galsavex.duroob.fileopen.DuroobFileOpenModule
import com.galsavex.duroob.navigation.DuroobNavigationModule
import expo.modules.kotlin.modules.Module

/**
 * The app's Expo modules, which Expo's autolinking lists in a real build; the React host creates
 * one of each when the app starts.
 */
object ExpoModulesPackageList {
  fun getModulesList(): List<Class<out Module>> =
      listOf(DuroobFileOpenModule::class.java, DuroobNavigationModule::class.java)
}

package com.galsavex.duroob.fileopen

import android.net.Uri
import androidx.core.os.bundleOf
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Exposes the staging directory URI and an `incoming` event, sent without payload whenever
 * [IncomingStore] commits a new set of received files.
 */
class DuroobFileOpenModule : Module() {
  // One listener, registered for the module's whole life; its only job is to ring the
  // bell. Held here so OnDestroy can take exactly this one back.
  private val announce = {
    sendEvent("incoming", bundleOf())
  }

  override fun definition() = ModuleDefinition {
    Name("DuroobFileOpen")

    Events("incoming")

    Function("stagingUri") {
      // Uri.fromFile escapes the path, which a hand-built "file://" + path would not.
      val context = this@DuroobFileOpenModule.appContext.reactContext ?: throw Exceptions.ReactContextLost()
      Uri.fromFile(IncomingStore.root(context)).toString()
    }

    // Assigning replaces any listener already set, so only the latest module instance is announced
    // to.
    OnCreate {
      // Fires once per commit.
      IncomingStore.onCommitted = announce
    }

    OnDestroy {
      // Clears the listener only if it is still this instance's own, so a newer module's listener
      // stays in place.
      if (IncomingStore.onCommitted === announce) IncomingStore.onCommitted = null
    }
  }
}

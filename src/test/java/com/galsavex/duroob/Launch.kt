package com.galsavex.duroob

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.galsavex.duroob.fileopen.IncomingStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The README's start command: boots the app from its launcher intent, shares the files named by
 * -Dfiles (comma-separated) to it as another app would, and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun start() {
    val events = mutableListOf<Pair<String, Bundle?>>()
    val activity = launch(events).get()
    println("Started ${activity.javaClass.simpleName}; modules: ${host.modules.keys.joinToString()}")
    val uris = System.getProperty("files").orEmpty().split(',').filter { it.isNotBlank() }
      .map { Uri.fromFile(File(it).absoluteFile) }
    if (uris.isEmpty()) return
    receive(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)))
    IncomingStore.root(RuntimeEnvironment.getApplication()).listFiles().orEmpty().forEach { folder ->
      File(folder, "meta.json").takeIf { it.isFile }?.let { println("${it.path}:\n${it.readText()}") }
    }
    synchronized(events) { events.forEach { (name, body) -> println("Event: $name $body") } }
  }
}

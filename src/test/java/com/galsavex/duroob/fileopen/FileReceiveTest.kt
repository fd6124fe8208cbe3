/*
 * Checks how incoming files are staged. Each handled request becomes a folder under
 * IncomingStore.root holding copies named 0, 1 and so on, plus a meta.json that lists accepted
 * files and refusals with reasons. Tests either drive FileReceiveActivity through receive or call
 * IncomingStore.receive directly via store, then read the folders back in modification-time order.
 * They cover view and send sources, duplicates and the app's own files, the folder limit and stale
 * clean-up, the failure toast, progress and cancellation of a slow copy, refusal reasons, size
 * budgets, map marking and display-name cleaning.
 */
package com.galsavex.duroob.fileopen

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galsavex.duroob.MainActivity
import com.galsavex.duroob.host
import com.galsavex.duroob.launch
import com.galsavex.duroob.receive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class FileReceiveTest {
  @get:Rule val temp = TemporaryFolder()
  private val app = RuntimeEnvironment.getApplication()
  private val root = IncomingStore.root(app)
  private val events = mutableListOf<Pair<String, Bundle?>>()

  private fun file(name: String, text: String) = Uri.fromFile(temp.newFile(name).apply { writeText(text) })

  /**
   * Sorting by modification time makes the destructuring in tests follow the order of the
   * requests. Non-folder entries, such as the full marker, are skipped.
   */
  private fun folders() = root.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.lastModified() }

  private fun meta(folder: File) = JSONObject(File(folder, "meta.json").readText())

  /**
   * Collects one string field from every object of a meta array, for example each file's name or
   * each refusal's reason.
   */
  private fun names(meta: JSONObject, key: String, field: String) =
    meta.getJSONArray(key).let { array -> (0 until array.length()).map { array.getJSONObject(it).getString(field) } }

  private fun assertAppOpened() {
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    // Opening the app shows up both as a started MainActivity and as an incoming event on the
    // host.
    assertTrue(synchronized(events) { events.any { it.first == "incoming" } })
  }

  @Test
  fun openWithStagesTheFileAndOpensTheApp() {
    launch(events)
    // The module reports the staging root as a file URI.
    assertEquals(Uri.fromFile(root).toString(), host.call("DuroobFileOpen", "stagingUri"))
    receive(Intent(Intent.ACTION_VIEW).setDataAndType(file("route.gpx", "<gpx/>"), "application/gpx+xml"))
    val folder = folders().single()
    val meta = meta(folder)
    assertEquals("view", meta.getString("source"))
    val item = meta.getJSONArray("files").getJSONObject(0)
    // Expected values: stored as 0, the original name and MIME type kept, and a size of 6 for the
    // six bytes of "<gpx/>".
    assertEquals(listOf("0", "route.gpx", "application/gpx+xml", "6"),
      listOf("file", "name", "mime", "size").map { item.getString(it) })
    assertEquals("<gpx/>", File(folder, "0").readText())
    assertAppOpened()
  }

  @Test
  fun shareStagesEachFileOnceAndListsRefusals() {
    launch(events)
    val a = file("a.txt", "alpha")
    val b = file("b.txt", "beta")
    val own = Uri.fromFile(File(app.dataDir, "secret").apply { writeText("private") })
    // a is listed twice but staged once, with no refusal for the repeat; the file in the app's own
    // data folder is refused as own-file.
    receive(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(a, b, a, own)))
    // A send that carries its URI only in clip data, with no EXTRA_STREAM, is still read.
    receive(Intent(Intent.ACTION_SEND).apply { clipData = ClipData.newRawUri("", file("c.txt", "gamma")) })
    val (multiple, clip) = folders().map { meta(it) }
    assertEquals("send", multiple.getString("source"))
    assertEquals(listOf("a.txt", "b.txt"), names(multiple, "files", "name"))
    assertEquals(listOf("own-file"), names(multiple, "rejected", "reason"))
    assertEquals(listOf("c.txt"), names(clip, "files", "name"))
    assertAppOpened()
  }

  @Test
  fun fullStoreMarksTheRequestAndClearsStaleFolders() {
    launch(events)
    // Eight pending folders fill the store, so the ninth request goes to the full marker instead
    // of a new folder.
    repeat(8) { File(root, "pending$it").mkdirs(); File(root, "pending$it/meta.json").writeText("""{"files":[]}""") }
    val expired = File(root, "expired").apply { mkdirs() }
    // Dated 25 × 3,600,000 ms = 25 hours back, so it is expected to be cleared as expired. The
    // uncommitted folder has no meta.json and is expected to go as well.
    File(expired, "meta.json").apply { writeText("{}") }.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L)
    val uncommitted = File(root, "uncommitted").apply { mkdirs() }
    receive(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("ninth.txt", "9")))
    // The full marker holds the name of the file that did not fit.
    assertEquals("ninth.txt", File(root, "full").readText())
    assertFalse(expired.exists() || uncommitted.exists())
    assertEquals(8, folders().size)
    assertAppOpened()
  }

  @Test
  fun failureShowsToastWithoutOpeningTheApp() {
    // A plain file where the root folder should be makes staging fail.
    root.parentFile!!.mkdirs()
    root.writeText("not a folder")
    // No launch here, so the toast is the only visible result and no activity starts.
    receive(Intent(Intent.ACTION_VIEW, file("a.txt", "alpha")))
    assertEquals(app.getString(R.string.duroob_file_open_failed), ShadowToast.getTextOfLatestToast())
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun slowCopyShowsProgressAndDestroyLeavesNoFolder() {
    val gate = CountDownLatch(1)
    val uri = Uri.parse("content://other.app/docs/slow.bin")
    shadowOf(app.contentResolver).registerInputStream(uri, object : InputStream() {
      override fun read() = throw UnsupportedOperationException()
      // Every read blocks on the gate, so the copy stalls until the test releases it.
      override fun read(b: ByteArray, off: Int, len: Int): Int = gate.await().let { 4 }
    })
    val controller = Robolectric.buildActivity(FileReceiveActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup()
    // 400 ms of main-looper time lets the progress text appear while the copy is stalled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    // Walks the view tree level by level: each step replaces groups with their children and stops
    // at an empty level, then the levels are flattened and the TextViews' texts collected.
    val texts = generateSequence(listOf<View>(controller.get().window.decorView)) { views ->
      views.filterIsInstance<ViewGroup>().flatMap { group -> (0 until group.childCount).map(group::getChildAt) }.ifEmpty { null }
    }.flatten().filterIsInstance<TextView>().map { it.text.toString() }.toList()
    assertTrue(app.getString(R.string.duroob_file_open_progress) in texts)
    assertEquals(1, folders().size)
    // The activity is destroyed before the gate opens. The copy then resumes and must remove its
    // own folder within about five seconds.
    controller.destroy()
    gate.countDown()
    repeat(500) { if (folders().isEmpty()) return; Thread.sleep(10) }
    throw AssertionError("the cancelled copy left its folder")
  }

  private fun store(uris: List<Uri>): JSONObject {
    val before = folders()
    // Goes to the store directly, without the activity; the new folder is found as the set
    // difference from the folders before.
    IncomingStore.receive(app, uris, null, "send") { false }
    return meta((folders() - before.toSet()).single())
  }

  @Test
  fun refusalReasons() {
    val empty = Uri.parse("content://other.app/empty")
    shadowOf(app.contentResolver).registerInputStream(empty, ByteArray(0).inputStream())
    val meta = store(listOf(
      Uri.parse("content://${app.packageName}.files/doc"),
      Uri.fromFile(File(app.cacheDir, "mine").apply { parentFile!!.mkdirs(); writeText("x") }),
      Uri.parse("https://example.invalid/a"),
      Uri.fromFile(File(temp.root, "missing")),
      empty,
    ))
    assertEquals(listOf("own-file", "own-file", "not-a-file", "unreadable", "unreadable"), names(meta, "rejected", "reason"))
    // For 33 files, the first 32 are kept and a single too-many refusal is listed.
    val many = store(List(33) { file("f$it", "x") })
    assertEquals(32, many.getJSONArray("files").length())
    assertEquals(listOf("too-many"), names(many, "rejected", "reason"))
  }

  @Test
  fun mapMarkersAndBudgets() {
    val map = file("area.drbmap", "DRBMAP01 tiles")
    val pmtiles = file("area.pmtiles", "PMTiles3 tiles")
    val data = file("notes.txt", "plain notes")
    val first = store(listOf(map, pmtiles, data))
    // The .drbmap and .pmtiles files are marked as maps and the text file is not.
    assertEquals(listOf("true", "true", "false"), names(first, "files", "map"))
    // Pending requests use up the data budget, then the map budget.
    val pendingData = File(root, "pending-data").apply { mkdirs() }
    File(pendingData, "meta.json").writeText("""{"files":[]}""")
    // A sparse file of 512 shl 20 bytes (512 MiB) in a pending data request makes the new text
    // file too-large, while the map in the same request is still accepted.
    RandomAccessFile(File(pendingData, "0"), "rw").use { it.setLength(512L shl 20) }
    val second = store(listOf(data, map))
    assertEquals(listOf("notes.txt"), names(second, "rejected", "name"))
    assertEquals(listOf("too-large"), names(second, "rejected", "reason"))
    val pendingMap = File(root, "pending-map").apply { mkdirs() }
    File(pendingMap, "meta.json").writeText("""{"files":[{"map":true}]}""")
    // 10 shl 30 bytes (10 GiB) in a pending request marked as a map uses up the map budget, so a
    // new map is refused.
    RandomAccessFile(File(pendingMap, "0"), "rw").use { it.setLength(10L shl 30) }
    assertEquals(listOf("too-large"), names(store(listOf(map)), "rejected", "reason"))
  }

  @Test
  fun displayNamesAreStrippedAndCut() {
    // %2F and %5C decode to / and \, %E2%80%AE to U+202E (right-to-left override) and %07 to a
    // bell control character. Only the part after the last separator is kept, with those
    // characters removed, and the 200-character name is cut to 160.
    val uris = listOf("docs%2Fdir%5Cevil%E2%80%AE%07.txt", "n".repeat(200)).map { Uri.parse("content://other.app/$it") }
    uris.forEach { shadowOf(app.contentResolver).registerInputStream(it, "x".byteInputStream()) }
    assertEquals(listOf("evil.txt", "n".repeat(160)), names(store(uris), "files", "name"))
  }
}

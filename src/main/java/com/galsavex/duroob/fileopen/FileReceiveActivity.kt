package com.galsavex.duroob.fileopen

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Receives files from other apps: an ACTION_VIEW intent for a single file, or a send
 * intent for shared files.
 *
 * It copies the files granted to this app into the shared staging directory, brings the
 * app forward and goes away.
 *
 * The progress UI appears only after a 400ms grace, so a near-instant copy shows nothing.
 */
class FileReceiveActivity : Activity() {

  private val handler = Handler(Looper.getMainLooper())

  // Set on the main thread in onDestroy, read by the copy thread; volatile so the copy
  // thread sees the write.
  @Volatile
  private var cancelled = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Snapshot the intent up front: the copy runs on another thread, and by then
    // [getIntent] may have moved on to a newer one.
    val uris = IncomingStore.uris(intent)
    // May be null, for example when the sender gave no type.
    val mime = intent?.type
    // Any action other than ACTION_VIEW, including unexpected ones, is handled as a send.
    val action = if (intent?.action == Intent.ACTION_VIEW) "view" else "send"
    val appContext = applicationContext

    // Do not flash UI for a fast copy. Show it only if the working time is still ahead
    // of it. If the copy ends first, [finish] already happened and this never fires.
    handler.postDelayed({
      // Guards against a finish that came from elsewhere before the 400ms passed.
      if (!isFinishing && !isDestroyed) showProgress()
    }, 400)

    // Queued on the shared single thread, so a second received intent waits until the first copy
    // ends.
    copies.execute {
      // The lambda reads the volatile flag, so each check sees the latest value set by onDestroy.
      val outcome = IncomingStore.receive(appContext, uris, mime, action) { cancelled }
      handler.post {
        // The copy thread can post after onDestroy has cleared the queue, so this check drops such
        // late deliveries.
        if (isFinishing || isDestroyed) return@post
        when (outcome) {
          // The files were committed, so just bring the app forward.
          IncomingStore.Outcome.RECEIVED -> openApp()
          // Nothing was received; say so.
          IncomingStore.Outcome.FAILED -> tell(R.string.duroob_file_open_failed)
          // Bring the app up to deal with the full store.
          IncomingStore.Outcome.FULL -> {
            openApp()
          }
          // The copy was stopped by onDestroy, so there is nothing to show.
          IncomingStore.Outcome.CANCELLED -> Unit
        }
        // Every outcome ends the activity, including CANCELLED and a missing launcher intent.
        finish()
      }
    }
  }

  override fun onDestroy() {
    // No main-thread delivery after this, and no waiting on the copy thread either: the
    // flag stops it at its next check.
    handler.removeCallbacksAndMessages(null)
    // Set after the queue is cleared. A delivery posted later still meets the isDestroyed check.
    cancelled = true
    super.onDestroy()
  }

  // A Toast on the application context, since the activity finishes right after.
  private fun tell(message: Int) {
    Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
  }

  // Bring the app forward through its launcher intent.
  private fun openApp() {
    // With no launcher intent, nothing is opened and the caller still finishes.
    val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
    startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  // A small card with a spinner and a label, centered over a dimmed scrim.
  private fun showProgress() {
    val density = resources.displayMetrics.density
    // At density 2.75, dp(20) gives (20 × 2.75).toInt() = 55 pixels.
    fun dp(value: Int) = (value * density).toInt()

    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(20), dp(20), dp(20), dp(20))
      background = GradientDrawable().apply {
        cornerRadius = 16f * density
        setColor(Color.parseColor("#F21D1817")) // panel
      }
    }

    row.addView(ProgressBar(this))

    val label = TextView(this).apply {
      setText(R.string.duroob_file_open_progress)
      setTextColor(Color.WHITE)
      textSize = 16f
      setPaddingRelative(dp(20), 0, 0, 0)
    }
    row.addView(label)

    val scrim = FrameLayout(this).apply {
      setBackgroundColor(Color.parseColor("#66000000"))
      addView(row, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER,
      ))
    }
    setContentView(scrim)
  }

  private companion object {
    // One copy thread for the life of the process, not one per intent, so copies started
    // by separate activity instances run one at a time.
    val copies: ExecutorService = Executors.newSingleThreadExecutor()
  }
}

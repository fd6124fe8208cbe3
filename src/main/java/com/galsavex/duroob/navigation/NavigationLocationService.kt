/*
 * Runs a foreground location session. A start command proceeds only while the companion's
 * sessionRequested flag is set. It shows an ongoing low-importance notification whose title and
 * body come from the start intent, then asks the first enabled provider (GPS before network) for
 * updates on the main looper. Each fix becomes a Bundle of doubles, stored in lastLocation and
 * passed to onLocation. A missing permission or provider goes to onError and stops the service;
 * removing the app's task clears the flag, stops updates and calls onTaskClosed.
 */
package com.galsavex.duroob.navigation

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.galsavex.duroob.R

/**
 * Foreground service that captures location for a navigation session and hands each fix to
 * [DuroobNavigationModule] through the companion's callbacks.
 */
class NavigationLocationService : Service(), LocationListener {
  companion object {
    private const val CHANNEL_ID = "duroob-navigation"
    private const val NOTIFICATION_ID = 1

    @Volatile var onLocation: ((Bundle) -> Unit)? = null
    @Volatile var onError: ((String) -> Unit)? = null
    @Volatile var onTaskClosed: (() -> Unit)? = null
    @Volatile var sessionRequested = false
    /**
     * Null until the first fix, then replaced by each new fix's Bundle.
     */
    @Volatile var lastLocation: Bundle? = null
  }

  private var manager: LocationManager? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A start without a requested session (for example a restart by the system after a stop)
    // ends at once.
    if (!sessionRequested) {
      stopSelf()
      return START_NOT_STICKY
    }
    NotificationManagerCompat.from(this).createNotificationChannel(
      NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
        .setName(getString(R.string.app_name))
        .build()
    )
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(intent?.getStringExtra("title"))
      .setContentText(intent?.getStringExtra("body"))
      .setSmallIcon(R.drawable.notification_icon)
      .setColor(ContextCompat.getColor(this, R.color.notification_icon_color))
      .setOngoing(true)
      .build()
    // Drops the registration made by an earlier start command before requesting again, so the
    // manager field refers only to the new registration.
    stopUpdates()
    try {
      // Going foreground comes before the checks below, so even a start that then fails has posted
      // its notification before stopSelf.
      ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      // Either fine or coarse permission is enough to continue.
      val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
      if (!granted) throw SecurityException("Location permission is not granted")
      val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
      val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstOrNull { locationManager.isProviderEnabled(it) }
        ?: throw IllegalStateException("No location provider is enabled")
      // A minimum of 1000 ms and 0 m between updates: at most about one fix a second, whether or
      // not the device moved, delivered on the main thread.
      locationManager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper())
      manager = locationManager
    } catch (e: Exception) {
      // The exception's message becomes the error text, for example "Location permission is not
      // granted". START_NOT_STICKY keeps the system from recreating the stopped service.
      onError?.invoke(e.message ?: "Location is unavailable")
      stopSelf()
      return START_NOT_STICKY
    }
    // A sticky restart by the system passes through the sessionRequested check above again.
    return START_STICKY
  }

  override fun onLocationChanged(location: Location) {
    // Every value is stored as a double, including the millisecond time, so the receiver reads one
    // numeric type; for example, time 1_700_000_000_000 becomes 1.7E12.
    val fields = bundleOf(
      "latitude" to location.latitude,
      "longitude" to location.longitude,
      "altitude" to location.altitude,
      "accuracy" to location.accuracy.toDouble(),
      "heading" to location.bearing.toDouble(),
      "speed" to location.speed.toDouble(),
      "timestamp" to location.time.toDouble(),
    )
    lastLocation = fields
    onLocation?.invoke(fields)
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // The app's task is gone: the session ends with it.
    stopUpdates()
    sessionRequested = false
    stopSelf()
    // The callback runs after the flag is cleared and stopSelf is requested, so it sees
    // sessionRequested already false.
    onTaskClosed?.invoke()
  }

  override fun onDestroy() {
    // Releases the listener however the service ends.
    stopUpdates()
    super.onDestroy()
  }

  private fun stopUpdates() {
    // Does nothing when no updates were registered, and nulling manager makes a second call a
    // no-op.
    manager?.removeUpdates(this)
    manager = null
  }
}

/*
 * Streams a compass heading from the rotation-vector sensor to JavaScript as "heading" events, and
 * forwards location fixes and errors from NavigationLocationService as "location" and "error"
 * events. startLocation points the service's static callbacks at this module, sets
 * sessionRequested and starts the foreground service; stopLocation clears that flag and stops it.
 * startHeading registers this module as a sensor listener, and onSensorChanged throttles readings
 * before emitting them. Going to the background drops the listener, and returning to the
 * foreground re-adds it while watching stays true.
 */
package com.galsavex.duroob.navigation

import android.content.Context
import android.content.Intent
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import expo.modules.interfaces.taskManager.TaskManagerInterface
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class DuroobNavigationModule : Module(), SensorEventListener {
  /**
   * Resources for the heading sensor.
   * Location capture is owned by [NavigationLocationService]; this module only forwards it.
   */
  private var sensorManager: SensorManager? = null
  private var sensor: Sensor? = null
  /**
   * Latest accuracy from onAccuracyChanged; it caps the accuracy each heading event reports, and
   * stays MEDIUM until the sensor reports one.
   */
  private var status = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
  /**
   * Stays true across background so the foreground handler knows to re-register; only stop clears
   * it.
   */
  private var watching = false

  private var lastSentAt = 0L
  /**
   * NaN means nothing has been sent yet, which makes the next reading count as changed.
   */
  private var lastSent = Double.NaN
  /**
   * Null until setDeclinationLocation runs; while null, trueHeading is sent as -1.
   */
  private var declination: Float? = null
  /**
   * Reused 3x3 row-major matrix filled on every reading.
   */
  private val rotation = FloatArray(9)

  override fun definition() = ModuleDefinition {
    Name("DuroobNavigation")
    // location/error are forwarded from [NavigationLocationService].
    Events("heading", "location", "error")

    AsyncFunction("startLocation") { title: String, body: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("App context unavailable")
      NavigationLocationService.onLocation = { fields -> sendEvent("location", fields) }
      NavigationLocationService.onError = { message ->
        sendEvent("error", bundleOf("code" to 1, "message" to message))
      }
      NavigationLocationService.onTaskClosed = {
        // Task was closed: stop heading sensing and unregister the background location task.
        stop()
        try {
          appContext.legacyModuleRegistry.getModule(TaskManagerInterface::class.java)
            ?.unregisterTask("duroob-track-location-v1", null)
        } catch (_: Exception) { }
      }
      // Mark the session active before starting the service; roll the flag back if the
      // foreground-service start fails.
      NavigationLocationService.sessionRequested = true
      try {
        val intent = Intent(context, NavigationLocationService::class.java)
          .putExtra("title", title)
          .putExtra("body", body)
        ContextCompat.startForegroundService(context, intent)
      } catch (e: Exception) {
        NavigationLocationService.sessionRequested = false
        throw e
      }
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("stopLocation") { stopLocation() }.runOnQueue(Queues.MAIN)
    // Most recent fix held by the location service.
    AsyncFunction("getLastLocation") { NavigationLocationService.lastLocation }
      .runOnQueue(Queues.MAIN)

    AsyncFunction("startHeading") {
      // Looks up the SensorManager once and caches it for later calls and for stop.
      val manager = sensorManager ?: (appContext.reactContext?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
        ?.also { sensorManager = it }
      if (sensor == null) {
        // Falls back to the geomagnetic variant when the device lacks a plain rotation vector.
        sensor = manager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
          ?: manager?.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
      }

      val available = sensor
      // Returns false so the caller can tell that no heading is available.
      if (manager == null || available == null) return@AsyncFunction false

      watching = true
      lastSentAt = 0L
      // Resetting the throttle state makes the first reading after a start go out at once.
      lastSent = Double.NaN
      manager.registerListener(this@DuroobNavigationModule, available, SensorManager.SENSOR_DELAY_GAME)
      true
    }
    AsyncFunction("stopHeading") { stop() }
    AsyncFunction("setDeclinationLocation") { latitude: Double, longitude: Double, altitudeMeters: Double ->
      declination = GeomagneticField(
        latitude.toFloat(),
        longitude.toFloat(),
        altitudeMeters.toFloat(),
        System.currentTimeMillis()
      ).declination
    }

    OnActivityEntersBackground { sensorManager?.unregisterListener(this@DuroobNavigationModule) }
    OnActivityEntersForeground {
      val available = sensor
      if (watching && available != null) {
        sensorManager?.registerListener(this@DuroobNavigationModule, available, SensorManager.SENSOR_DELAY_GAME)
      }
    }
    OnDestroy {
      stop()
      stopLocation()
      NavigationLocationService.onLocation = null
      NavigationLocationService.onError = null
      NavigationLocationService.onTaskClosed = null
    }
  }

  private fun stopLocation() {
    // Clear the session flag first, then stop the service.
    NavigationLocationService.sessionRequested = false
    val context = appContext.reactContext ?: return
    context.stopService(Intent(context, NavigationLocationService::class.java))
  }

  fun stop() {
    watching = false
    sensorManager?.unregisterListener(this)
  }

  override fun onSensorChanged(event: SensorEvent?) {
    val values = event?.values ?: return
    if (values.size < 3) return

    // Only the four quaternion components go into the matrix; a fifth value, the accuracy
    // estimate, is read separately below.
    SensorManager.getRotationMatrixFromVector(rotation, if (values.size > 4) values.copyOf(4) else values)
    val magHeading = azimuthDegrees(rotation)
    val now = System.currentTimeMillis()
    // Send at least every 1000 ms, or every 40 ms while the heading has moved by
    // a quarter degree or more since the last emitted value.
    val changed = lastSent.isNaN() || abs(angleDifference(magHeading, lastSent)) >= 0.25
    // 500 ms after a send, a 0.1° move is dropped and a 1° move is sent; a 1° move only 20 ms
    // after a send is dropped; once 1000 ms have passed, any reading is sent.
    if (now - lastSentAt < 1_000L && (!changed || now - lastSentAt < 40L)) return
    lastSentAt = now
    lastSent = magHeading
    // The rotation-vector sensor reports heading accuracy in radians; convert it.
    val accuracyDegrees = if (values.size >= 5 && values[4] >= 0f) Math.toDegrees(values[4].toDouble()) else -1.0
    // Lower constants mean worse accuracy, so minOf reports the worse of the two; status HIGH with
    // a 15° estimate gives MEDIUM.
    val accuracy = minOf(
      status,
      when {
        // With no estimate, HIGH makes the result follow status alone.
        accuracyDegrees < 0.0 -> SensorManager.SENSOR_STATUS_ACCURACY_HIGH
        accuracyDegrees <= 10.0 -> SensorManager.SENSOR_STATUS_ACCURACY_HIGH
        accuracyDegrees <= 25.0 -> SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
        else -> SensorManager.SENSOR_STATUS_ACCURACY_LOW
      }
    )

    sendEvent("heading", bundleOf(
      "trueHeading" to (declination?.let { (magHeading + it + 360.0) % 360.0 } ?: -1.0),
      "magHeading" to magHeading,
      "accuracy" to accuracy,
    ))
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    status = accuracy
  }
  private fun azimuthDegrees(r: FloatArray): Double {
    // Azimuth that fits a device lying flat, from the rotation matrix's y-axis components.
    val flatRadians = atan2(r[1].toDouble(), r[4].toDouble())
    // Azimuth of the direction the back of the device faces, which fits a device held upright.
    val pitchedRadians = atan2(-r[2].toDouble(), -r[5].toDouble())
    // r[7] is the sine of the pitch; 30° pitch maps to 0, 60° to 1, and 45° to 0.5.
    val tilt = (abs(Math.toDegrees(asin(r[7].toDouble().coerceIn(-1.0, 1.0)))) - 30.0)
      .div(30.0)
      .coerceIn(0.0, 1.0)
    // Blend the flat and pitched azimuths as unit vectors, weighted smoothly by pitch
    // between 30° and 60°, so the transition is continuous.
    val pitched = tilt * tilt * (3 - 2 * tilt)
    val flat = 1 - pitched
    val vector = flat * sin(flatRadians) + pitched * sin(pitchedRadians) to
      flat * cos(flatRadians) + pitched * cos(pitchedRadians)
    val degrees = Math.toDegrees(atan2(vector.first, vector.second))
    // Normalises from atan2's range into 0 to below 360.
    return (degrees + 360.0) % 360.0
  }

  /**
   * Signed shortest turn in the range -180 to below 180; degrees 1 and reference 359 give (182 %
   * 360 + 360) % 360 − 180 = 2.
   */
  private fun angleDifference(degrees: Double, reference: Double): Double =
    ((degrees - reference + 540.0) % 360.0 + 360.0) % 360.0 - 180.0
}

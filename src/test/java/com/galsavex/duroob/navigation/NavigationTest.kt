/*
 * Drives DuroobNavigationModule through the Expo host and checks the location service and the
 * heading sensor. runService plays Android's part by building the service from the intent the
 * module started and running its start command; startSession first grants fine location and
 * enables GPS. The tests cover fixes and the notification, errors for a missing permission or
 * provider, a start with no session, task removal, heading from rotation-vector events with
 * declination, pausing with the activity, throttling, and accuracy levels.
 */
package com.galsavex.duroob.navigation

import android.Manifest
import android.app.Notification
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.galsavex.duroob.host
import com.galsavex.duroob.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<Pair<String, Bundle?>>()
  private val locationManager = app.getSystemService(LocationManager::class.java)
  private val sensorManager = app.getSystemService(SensorManager::class.java)
  /**
   * The host's module instance, which the hasListener checks use as the sensor listener.
   */
  private val module get() = host.modules.getValue("DuroobNavigation").first as DuroobNavigationModule

  private fun call(function: String, vararg args: Any?) = host.call("DuroobNavigation", function, *args)

  /**
   * An event with a null body fails here through !!.
   */
  private fun events(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second!! } }

  /** Starts the service from the intent that the module handed to Android, as Android does. */
  private fun runService(): NavigationLocationService {
    val intent = shadowOf(app).nextStartedService
    assertEquals(NavigationLocationService::class.java.name, intent.component!!.className)
    // startCommand(0, 1) passes flags 0 and start id 1.
    return Robolectric.buildService(NavigationLocationService::class.java, intent).create().startCommand(0, 1).get()
  }

  private fun startSession(): NavigationLocationService {
    launch(events)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    call("startLocation", "Trip", "Heading north")
    return runService()
  }

  @Test
  fun locationSessionSendsFixesUntilStopped() {
    val service = startSession()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Trip", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Heading north", notification.extras.getString(Notification.EXTRA_TEXT))

    shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 21.42
      longitude = 39.83
      altitude = 277.0
      accuracy = 5f
      bearing = 90f
      speed = 12f
      time = 1_700_000_000_000L
    })
    // Fixes arrive through the main looper, so it must run before the event is read.
    shadowOf(Looper.getMainLooper()).idle()
    val fix = events("location").single()
    assertEquals(21.42, fix.getDouble("latitude"), 1e-9)
    assertEquals(39.83, fix.getDouble("longitude"), 1e-9)
    assertEquals(90.0, fix.getDouble("heading"), 1e-9)
    // A millisecond time fits a double exactly, hence a delta of 0.
    assertEquals(1_700_000_000_000.0, fix.getDouble("timestamp"), 0.0)
    // getLastLocation returns the same Bundle instance that the event carried.
    assertSame(fix, call("getLastLocation"))

    call("stopLocation")
    assertFalse(NavigationLocationService.sessionRequested)
    // Stopping clears the flag and stops the service through the context.
    assertEquals(NavigationLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun missingPermissionOrProviderSendsAnErrorAndStops() {
    launch(events)
    // No permission has been granted yet, so the first service fails the permission check.
    call("startLocation", "Trip", "Heading north")
    val denied = runService()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    // Coarse permission passes the check, so the second failure comes from having no enabled
    // provider.
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    call("startLocation", "Trip", "Heading north")
    val noProvider = runService()
    val errors = events("error")
    // Both errors carry code 1, and only the message tells them apart.
    assertEquals(listOf(1, 1), errors.map { it.getInt("code") })
    assertTrue(errors[0].getString("message")!!.contains("permission"))
    assertTrue(errors[1].getString("message")!!.contains("provider"))
    assertTrue(shadowOf(denied).isStoppedBySelf && shadowOf(noProvider).isStoppedBySelf)
  }

  @Test
  fun serviceWithoutRequestedSessionStopsItself() {
    NavigationLocationService.sessionRequested = false
    // Built without an intent; the flag check comes before any notification, so none is shown.
    val service = Robolectric.buildService(NavigationLocationService::class.java).create().startCommand(0, 1).get()
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertNull(shadowOf(service).lastForegroundNotification)
  }

  @Test
  fun removingTheTaskEndsLocationHeadingAndBackgroundTask() {
    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
    val service = startSession()
    // Registering this task name lets the test see that task removal unregisters it.
    host.taskManager.registerTask("duroob-track-location-v1", null, null)
    assertEquals(true, call("startHeading"))
    assertTrue(shadowOf(sensorManager).hasListener(module))

    // Called directly, as Android does when the app's task is removed.
    service.onTaskRemoved(null)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertFalse(shadowOf(sensorManager).hasListener(module))
    assertFalse("duroob-track-location-v1" in host.taskManager.taskNames)
    assertFalse(NavigationLocationService.sessionRequested)
  }

  /** A rotation-vector reading for a phone lying flat, pointing [heading] degrees from north. */
  private fun send(heading: Double, accuracyRadians: Float? = null) {
    // Builds the rotation quaternion about the z axis for the angle -heading: x = y = 0, z =
    // sin(half), w = cos(half). For example, heading 90 gives half = -π/4, so z ≈ -0.707 and w ≈
    // 0.707. The optional fifth value is the estimated heading accuracy in radians.
    val half = Math.toRadians(-heading) / 2
    val values = listOfNotNull(0f, 0f, sin(half).toFloat(), cos(half).toFloat(), accuracyRadians).toFloatArray()
    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
      ?: sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
    shadowOf(sensorManager).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build()
    )
  }

  @Test
  fun headingFollowsTheSensorWhileWatched() {
    val activity = launch(events)
    // With no rotation sensor present, startHeading reports false.
    assertEquals(false, call("startHeading"))
    // The game rotation vector has no north reference, so it is no compass.
    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR))
    assertEquals(false, call("startHeading"))
    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
    assertEquals(true, call("startHeading"))

    send(90.0)
    val first = events("heading").single()
    assertEquals(90.0, first.getDouble("magHeading"), 0.01)
    // trueHeading stays -1 until a declination location has been set.
    assertEquals(-1.0, first.getDouble("trueHeading"), 0.0)
    assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, first.getInt("accuracy"))

    call("setDeclinationLocation", 21.42, 39.83, 0.0)
    // Waiting longer than the 40 ms throttle lets the next reading through.
    Thread.sleep(50)
    send(100.0)
    val second = events("heading").last()
    // The same declination for the current time; trueHeading is the magnetic heading plus the
    // declination.
    val declination = GeomagneticField(21.42f, 39.83f, 0f, System.currentTimeMillis()).declination
    assertEquals(100.0 + declination, second.getDouble("trueHeading"), 0.01)

    // The listener follows the activity: it is removed on pause and restored on resume while
    // heading is watched, and after stopHeading a resume does not restore it.
    activity.pause()
    assertFalse(shadowOf(sensorManager).hasListener(module))
    activity.resume()
    assertTrue(shadowOf(sensorManager).hasListener(module))
    call("stopHeading")
    activity.pause().resume()
    assertFalse(shadowOf(sensorManager).hasListener(module))
  }

  @Test
  fun headingIsThrottled() {
    launch(events)
    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR))
    assertEquals(true, call("startHeading"))
    send(10.0)
    send(20.0) // moved, but within 40 ms
    Thread.sleep(50)
    send(20.0) // moved, after 40 ms
    send(20.0) // unmoved, within 1 s
    Thread.sleep(1_010)
    send(20.0) // unmoved, after 1 s
    // Three events: 10, then 20 after 40 ms, then 20 again after more than a second without
    // movement.
    assertEquals(listOf(10.0, 20.0, 20.0), events("heading").map { Math.round(it.getDouble("magHeading")).toDouble() })
  }

  @Test
  fun headingAccuracyIsTheWorseOfStatusAndEstimate() {
    launch(events)
    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
    call("startHeading")
    // Before any status change, this reading is reported as medium. After the status becomes HIGH,
    // estimates of 0.05, 0.3 and 0.6 rad give high, medium and low.
    send(0.0, 0.05f)
    module.onAccuracyChanged(null, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
    listOf(0.05f, 0.3f, 0.6f).forEachIndexed { index, radians ->
      Thread.sleep(50)
      send(10.0 * (index + 1), radians)
    }
    assertEquals(
      listOf(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
        SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, SensorManager.SENSOR_STATUS_ACCURACY_LOW),
      events("heading").map { it.getInt("accuracy") }
    )
  }
}

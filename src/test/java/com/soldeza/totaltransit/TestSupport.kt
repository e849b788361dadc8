package com.soldeza.totaltransit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bugsnag.android.Bugsnag
import com.pixplicity.easyprefs.library.Prefs
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.LocationHelper
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Helpers the tests share: the app's main looper, waiting on its background requests, starting screens. */
object TestSupport {
    /** Runs the main looper until [condition] holds, while the app's threads and the backend answer. */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (runCatching(condition).getOrDefault(false)) return
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * AppDelegate builds this app's preferences and starts Bugsnag on threads of their own (every request
     * leaves a Bugsnag breadcrumb); a test starts once they are done.
     */
    fun appReady() {
        val application = RuntimeEnvironment.getApplication()
        val preferences = application.getSharedPreferences(application.packageName + "_preferences", 0)
        waitFor("the app's preferences") { Prefs.getPreferences() === preferences }
        waitFor("Bugsnag") { Bugsnag.getClient() != null }
        // its start thread also sets joda's default zone from the JVM's, which some tests change
        waitFor("AppDelegate's start") { Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.contains("AppDelegate\$") } } }
        if (application === testApplication) return
        testApplication = application
        // Each test is a new process in real life: nothing of an earlier test's screens stays on the event bus,
        // the location service or the globals.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        LocationHelper::class.java.getDeclaredField("fusedLocationClient").apply { isAccessible = true }.set(null, null)
        LocationHelper.lastCoordinate = GeoCoordinate()
        Global.currentLocation = null
        Global.lastMapCenter = null
        Global.searchResult = null
    }

    private var testApplication: Any? = null

    /** Starts a screen with the intent its caller builds, as Android does. */
    fun <T : Activity> start(screen: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), screen)): T {
        appReady()
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get()
    }

    /** The screen the app asked Android to start next, or null. */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Every text shown in a view tree, in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Grants the location permission, as the user would at the system prompt. */
    fun grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private var fixes = 0L

    /** A fix from the device's GPS, through Android's LocationManager. */
    fun feedLocation(latitude: Double, longitude: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        // Android drops fixes that come faster than the requested interval
        location.elapsedRealtimeNanos = ++fixes * 5_000_000_000L
        shadowOf(manager).simulateLocation(location)
    }
}

/*
 * Drives MainScreen's location handling under Robolectric, feeding fixes through TestSupport and
 * reading the results from UserSettings keys, Global.currentLocation and the Home map camera. The
 * first test answers the permission prompt by hand: it grants the permission, passes the result to
 * onRequestPermissionsResult, and idles the main looper so updates are running before any fix is
 * fed. The second test switches the setting key, the permission and the location services flag
 * between calls to LocationHelper.startLocationUpdates, and checks after each whether a fix still
 * gets through. The third test fills the stored fallback sources one at a time and checks which
 * source each of LocationHelper's lookups prefers.
 */
package com.soldeza.totaltransit

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.static_.AppSettings
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.LocationHelper
import com.soldeza.totaltransit.static_.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 12, location: fixes set, store, reverse geocode and announce the location, behind the permission and setting gates. */
@RunWith(AppTestRunner::class)
class LocationTest {
    /**
     * Reads the coordinate persisted under last-gps-location, which is the value the distance rule
     * decides whether to overwrite.
     */
    private fun stored() = UserSettings.getObject("last-gps-location", GeoCoordinate::class.java)

    /**
     * Only the latitude changes between fixes, so each move is due north and its distance follows
     * from the latitude difference alone.
     */
    private fun feed(latitude: Double) = TestSupport.feedLocation(latitude, -0.1196)

    @Test
    fun thePromptsGrantStartsFixesThatAreStoredGeocodedAndCentreTheMapOnceAndMovesUnder10mAreNotStored() {
        val (screen, home) = HomeSupport.start()
        val prompt = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), prompt.requestedPermissions.toList())
        // The permission is granted in the environment before the result is delivered, and the
        // looper idle lets the work posted by the callback run before the first fix is fed.
        TestSupport.grantLocation()
        screen.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        feed(51.5033)
        TestSupport.waitFor("the address") { Global.currentLocation?.address != null }
        // In this environment the reverse geocode settles on the unknown_address string, which
        // still satisfies the wait for an address.
        assertEquals(screen.getString(R.string.unknown_address), Global.currentLocation!!.address)
        assertEquals(51.5033, stored()!!.latitude, 0.0)
        assertEquals(51.5033, home.map.cameraPosition.target.latitude, 1e-9)

        // Going from 51.5033 to 51.50338 is 0.00008 degrees of latitude, about 8.9 m. The current
        // location takes the fix, but the stored coordinate stays at the first one.
        feed(51.50338)
        TestSupport.waitFor("a fix 9 m away") { Global.currentLocation!!.coordinate.latitude == 51.50338 }
        assertEquals(51.5033, stored()!!.latitude, 0.0)
        // A 0.0001 degree step is about 11.1 m, past 10 m, so this fix is stored. The camera check
        // after it shows the map was centred only on the first fix.
        feed(51.5034)
        TestSupport.waitFor("a fix 11 m away stored") { stored()!!.latitude == 51.5034 }
        assertEquals(51.5033, home.map.cameraPosition.target.latitude, 1e-9)
    }

    @Test
    fun noPromptOrFixesWithTheSettingOffNoFixesWithoutPermissionAndLocationServicesOffAskForTheirSettings() {
        TestSupport.appReady()
        UserSettings.setString("settings.location-enabled", "0")
        val screen = TestSupport.start(MainScreen::class.java)
        assertNull(shadowOf(screen).lastRequestedPermission)
        // Restarts updates and idles the looper so the gate checks in startLocationUpdates have
        // run before the next fix arrives.
        fun listen() {
            LocationHelper.startLocationUpdates(screen)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Feeds one fix and reports whether it reached Global.currentLocation; false means updates
        // were not running.
        fun fed(): Boolean {
            feed(51.5)
            shadowOf(Looper.getMainLooper()).idle()
            return Global.currentLocation != null
        }
        // Deleting the key turns the setting back on, yet without the permission the fix still
        // does not arrive.
        UserSettings.delete("settings.location-enabled")
        listen()
        assertFalse(fed())
        TestSupport.grantLocation()
        UserSettings.setString("settings.location-enabled", "0")
        listen()
        assertFalse(fed())

        UserSettings.delete("settings.location-enabled")
        // With location services off, listening asks for the system setting through an intent
        // sender request and writes "1" back to the setting key.
        val manager = shadowOf(screen.getSystemService(LocationManager::class.java))
        manager.setLocationEnabled(false)
        listen()
        assertNotNull(shadowOf(screen).lastIntentSenderRequest)
        assertEquals("1", UserSettings.getString("settings.location-enabled"))
        manager.setLocationEnabled(true)
        // Turning services back on does not restart updates by itself; fixes flow again only after
        // listen is called.
        assertFalse(fed())
        listen()
        assertTrue(fed())
    }

    @Test
    fun initialAndLastKnownLocationFallBackInOrder() {
        TestSupport.appReady()
        // Clears every stored source so the lookups start from AppSettings.defaultLocation.
        listOf("last-ip-location", "last-gps-location", "last-map-center", "saved.places.home").forEach { UserSettings.delete(it) }
        // Five coordinates 0.01 degrees apart, from 51.00 to 51.04, so each source is told apart
        // by its latitude alone.
        val c = (0..4).map { GeoCoordinate(51.0 + it / 100.0, 0.0) }
        fun expect(initial: GeoCoordinate, known: GeoCoordinate, knownOrMapCentre: GeoCoordinate) {
            assertEquals(initial.latitude, LocationHelper.initialLocation().latitude, 0.0)
            assertEquals(known.latitude, LocationHelper.lastKnownLocation().latitude, 0.0)
            assertEquals(knownOrMapCentre.latitude, LocationHelper.lastKnownLocation(true).latitude, 0.0)
        }
        val default = AppSettings.defaultLocation
        expect(default, default, default)
        UserSettings.setObject("last-ip-location", c[0])
        expect(c[0], c[0], c[0])
        // The saved home place outranks the IP location in all three lookups.
        UserSettings.setObject("saved.places.home", Placemark("Casa", c[1]))
        expect(c[1], c[1], c[1])
        UserSettings.setObject("last-gps-location", c[2])
        expect(c[2], c[2], c[2])
        // A map centre wins for initialLocation and for lastKnownLocation(true), while plain
        // lastKnownLocation keeps the GPS fix c[2].
        UserSettings.setObject("last-map-center", c[3])
        expect(c[3], c[2], c[3])
        // The current location outranks everything for the first two lookups, but
        // lastKnownLocation(true) still returns the map centre c[3].
        Global.currentLocation = Placemark("Here", c[4])
        expect(c[4], c[4], c[3])
    }
}

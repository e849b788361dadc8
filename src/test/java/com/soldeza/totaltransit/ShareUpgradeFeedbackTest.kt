/*
 * Covers the helpers around the screens: trip sharing and reopening, UpgradeHelper.redeem's two
 * error dialogs, the feedback e-mail's layout, and Geocoding in both directions. Geocoder1 is a
 * Robolectric shadow, and its shared answer field sets what each lookup returns; null makes it
 * throw IOException. A bare AppCompatActivity serves as the context for every call. next() and
 * dialogSays() poll, because these helpers answer asynchronously.
 */
package com.soldeza.totaltransit

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.models.Trip
import com.soldeza.totaltransit.screens.TripItineraryScreen
import com.soldeza.totaltransit.static_.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.util.Date
import java.util.Locale

/** Job 20: ShareHelper, UpgradeHelper.redeem's answers, Feedback's mail, Geocoding. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShareUpgradeFeedbackTest.Geocoder1::class])
class ShareUpgradeFeedbackTest {
    @Implements(Geocoder::class)
    class Geocoder1 {
        companion object {
            /**
             * Shared by all shadow instances, so the tests set it before each lookup; null means
             * an IOException.
             */
            var answer: List<Address>? = listOf()
            /**
             * Reporting a geocoder as present makes the code use it rather than skip the lookup.
             */
            @JvmStatic @Implementation fun isPresent() = true
        }
        @Implementation fun getFromLocation(lat: Double, lon: Double, max: Int) = answer ?: throw IOException("offline")
        @Implementation fun getFromLocationName(name: String, max: Int) = answer ?: throw IOException("offline")
    }

    private val screen by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    private val here = GeoCoordinate(51.5, -0.12)

    private fun next(): Intent {
        var intent: Intent? = null
        // Keeps the first started intent that appears, since nextStarted() takes it off the queue.
        TestSupport.waitFor("an intent") { TestSupport.nextStarted()?.also { intent = it } != null }
        return intent!!
    }

    private fun dialogSays(text: String) = TestSupport.waitFor(text) {
        TestSupport.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(text)
    }

    @Test
    fun sharedTripGoesOutAsUrlAndOpensAgain() {
        TestSupport.appReady()
        var trip: Trip? = null
        // Plans a trip from A to B with a "depart" time of now and keeps the first result. The
        // trip!! that follows relies on the callback having run by the time the invocation
        // returns.
        TripsAction(Date(), "depart", Placemark("A", GeoCoordinate(51.5014, -0.1419)), Placemark("B", GeoCoordinate(51.5138, -0.0984)), {}) { trip = it[0] }()
        ShareHelper.shareTrip(screen, trip!!)
        val url = next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared URL carries the trip id after "id=", and displayTrip reopens the itinerary
        // from that id alone.
        ShareHelper.displayTrip(url.substringAfter("id="))
        val opened = next()
        assertEquals(TripItineraryScreen::class.java.name, opened.component!!.className)
        assertEquals(trip!!.id, Gson().fromJson(opened.getStringExtra("payload"), Trip::class.java).id)
    }

    @Test
    fun redeemTellsNoCodeApartFromNetworkFailure() {
        TestSupport.appReady()
        val server = System.getProperty("totaltransit.server")
        // no answer at all (404), then an answer without its payload
        for (failing in listOf("$server/#", "$server/tracker")) {
            // The real server does not know this code, so the answer is the no-code error.
            UpgradeHelper.redeem("UNKNOWN", screen)
            dialogSays(l10n.text("bx__import_actionbox_errornocode"))
            System.setProperty("totaltransit.server", failing)
            try {
                UpgradeHelper.redeem("UNKNOWN", screen)
                dialogSays(l10n.text("bx__import_actionbox_errornetwork"))
            } finally {
                // The server is restored even when a wait fails, so later tests reach the backend.
                System.setProperty("totaltransit.server", server)
            }
        }
    }

    @Test
    fun feedbackMailCarriesStopThenDeviceThenLocation() {
        TestSupport.appReady()
        val locale = Locale.getDefault()
        // Under a German locale the current-location line uses decimal commas (51,500000), while
        // the stop line keeps dots.
        Locale.setDefault(Locale.GERMANY)
        Global.currentLocation = Placemark("Here", here).apply { address = "1 Strand"; locality = "London" }
        try {
            Feedback.stop(screen, Gson().fromJson("""{"id":"s1","name":"Strand","coordinate":{"latitude":51.5077,"longitude":-0.1281}}""", StopPoint::class.java))
        } finally {
            Locale.setDefault(locale)
        }
        val mail = next()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(AppSettings.feedbackEmail, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        val order = listOf("Stop ID: s1\nStop Name: Strand\nLocation: 51.507700, -0.128100", "App name: " + AppSettings.appName,
            "\nAddress: 1 Strand\nLocality: London\nCurrent location: 51,500000, -0,120000").map { body.indexOf(it) }
        // indexOf gives -1 when a block is missing, so the check needs the stop block after
        // something else at the start, then the app name, then the location.
        assertTrue(order.toString(), order[0] > 0 && order[1] > order[0] && order[2] > order[1])
        Global.currentLocation = null
        Feedback.generic(screen)
        assertTrue(next().getStringExtra(Intent.EXTRA_TEXT)!!.let { !it.contains("Stop ID") && it.contains("Current location: Unknown") })
    }

    @Test
    fun geocodingNamesTheMostSpecificPartOrUnknown() {
        TestSupport.appReady()
        val names = mutableListOf<String?>()
        val address = Address(Locale.UK).apply { adminArea = "England"; locality = "London"; latitude = 51.51; longitude = -0.09 }
        // An empty answer gives the unknown-address text. A locality gives "London". Without a
        // locality, the thoroughfare "Strand" is used.
        for (answer in listOf(listOf(), listOf(address), listOf(Address(Locale.UK).apply { adminArea = "England"; thoroughfare = "Strand" }))) {
            Geocoder1.answer = answer
            var placemark: Placemark? = null
            Geocoding.reverseGeocode(here) { placemark = it }
            TestSupport.waitFor("reverse geocode") { placemark != null }
            // The placemark always keeps the requested coordinate, not the coordinate of the
            // address.
            assertEquals(here, placemark!!.coordinate)
            names += placemark!!.name
        }
        assertEquals(listOf(l10n.text("unknown_address"), "London", "Strand"), names)

        val found = mutableListOf<Placemark?>()
        for (answer in listOf(listOf(address), listOf(), null)) {
            Geocoder1.answer = answer
            Geocoding.getLocationFromAddress("somewhere") { found += it }
            // The expected count rises by one per answer: 2 - 1 = 1 for one address, 2 - 0 = 2 for
            // none, and 2 - (-1) = 3 for the thrown error.
            TestSupport.waitFor("geocode") { found.size == 2 - (answer?.size ?: -1) }
        }
        // A match keeps the queried name with the address's coordinate; no match and a failed
        // lookup both give null.
        assertEquals(listOf("somewhere", 51.51, -0.09, null, null), found[0]!!.run { listOf(name, coordinate.latitude, coordinate.longitude) } + found[1] + found[2])
    }
}

/*
 * Checks one path through a planned trip. The trip is fetched with HttpRequest.trips, shown on
 * TripItineraryScreen and saved from its menu. It is then found in the favourites tab's trip list,
 * opened again from there, and removed. The trip passes between screens as Gson JSON in the
 * "payload" extra, so the checks compare trip IDs after each round trip. The test runs with a
 * 2000dp-tall screen qualifier.
 */
package com.soldeza.totaltransit

import android.content.Intent
import android.widget.ListView
import com.google.gson.Gson
import com.soldeza.totaltransit.TestSupport.texts
import com.soldeza.totaltransit.TestSupport.waitFor
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.Trip
import com.soldeza.totaltransit.screens.TripItineraryScreen
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.SavedTripsHelper
import com.soldeza.totaltransit.static_.l10n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date

/** Job 11: TripItineraryScreen shows a planned trip's legs; saved, it is listed in Favourites' trips and opens again. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h2000dp")
class TripItineraryTest {
    @Test
    fun showsTheLegsAndASavedTripOpensAgainFromFavourites() {
        TestSupport.appReady()
        var trips: List<Trip>? = null
        // Only the first callback stores the trips; the second does nothing, so if it were the one
        // called, the wait below would time out after waitFor's default 15 seconds.
        HttpRequest.trips(Placemark("Buckingham Palace", GeoCoordinate(51.5014, -0.1419)),
            Placemark("St Paul's Cathedral", GeoCoordinate(51.5138, -0.0984)), Date(), "depart", { trips = it }, {})
        waitFor("a trip") { trips != null }
        val trip = trips!![0]
        // The screen gets the trip the same way the favourites list passes it on: serialised to
        // JSON under "payload".
        val screen = TestSupport.start(TripItineraryScreen::class.java, Intent().putExtra("payload", Gson().toJson(trip)))
        val rows = texts(screen.findViewById(R.id.vwLegs))
        // The first two texts of the legs view must be the start time and start name, and the last
        // two the finish time and destination name.
        assertEquals(listOf(trip.start.time.formatted(), "Buckingham Palace"), rows.take(2))
        assertEquals(listOf(trip.finish.time.formatted(), "St Paul's Cathedral"), rows.takeLast(2))
        // Leg 0 must be the walk to the stop and leg 1 the ride; the !! fails the test if leg 1
        // has no transit details.
        val ride = trip.legs[1].transitDetails!!
        // The walk line is built from leg 0's duration in whole minutes, and the ride line from
        // the route name "11" and the ride's destination.
        assertTrue(rows.containsAll(listOf(l10n.text("[screens_walk_x_min]", trip.legs[0].duration.minutes.toString()), trip.legs[0].instructions,
            ride.startStop.name, l10n.text("[line_name_to_destination]", "11", ride.destination))))

        shadowOf(screen).clickMenuItem(R.id.menuaction_save)
        assertTrue(SavedTripsHelper.exists(trip.id))
        // The menu changes after saving; the wait lasts until its first item has become the remove
        // action.
        waitFor("the remove action") { shadowOf(screen).optionsMenu.getItem(0).itemId == R.id.menuaction_unsave }

        val favourites = mainScreenOn(R.id.tab_favourites).get()
        val table = favourites.findViewById<ListView>(R.id.tblView)
        // A saved trip's row shows a single text: the start and finish names joined by " - ".
        waitFor("the saved trip") { (0 until table.childCount).any { texts(table.getChildAt(it)) == listOf("Buckingham Palace - St Paul's Cathedral") } }
        (0 until table.childCount).map { table.getChildAt(it) }.last().performClick()
        val opened = TestSupport.nextStarted()!!
        assertEquals(TripItineraryScreen::class.java.name, opened.component!!.className)
        // The opened intent carries the trip again as JSON, and matching IDs show it is the saved
        // one.
        assertEquals(trip.id, Gson().fromJson(opened.getStringExtra("payload"), Trip::class.java).id)

        // The itinerary screen is still alive, so unsaving from its menu removes the trip and
        // switches the action back to save.
        shadowOf(screen).clickMenuItem(R.id.menuaction_unsave)
        assertFalse(SavedTripsHelper.exists(trip.id))
        waitFor("the save action") { shadowOf(screen).optionsMenu.getItem(0).itemId == R.id.menuaction_save }
    }
}

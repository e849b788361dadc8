/*
 * Checks the callout that the Home map shows for a tapped stop marker. The first test taps a real
 * nearby stop and follows it from loading, to its departures, to opening the board and closing it
 * again. The same test then holds back one stop's answer to show that it cannot reach a later
 * stop's callout. The second test drives MapCalloutAdapter directly through the shared static
 * MapDepartureBoardCalloutDetails to cover each status, the five-row cap and the lines row.
 * Details is static and shared, so the second test clears it at the end.
 */
package com.soldeza.totaltransit

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.models.DepartureBoard
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.screens.BusDepartureBoardScreen
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.screens.MainScreen_Home
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.UserSettings
import com.soldeza.totaltransit.ui.MapCalloutAdapter
import com.soldeza.totaltransit.ui.MapCalloutAdapter.MapDepartureBoardCalloutDetails as Details
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.CountDownLatch

/** Job 4, the stop callout: a tapped stop marker shows loading, then up to 5 departures, and opens the stop's board. */
@RunWith(AppTestRunner::class)
class StopCalloutTest {
    /**
     * Fetches the board on its own, so the callout's rows can be compared with the backend's
     * answer.
     */
    private fun board(stop: StopPoint) = HomeSupport.await<DepartureBoard> { HttpRequest.departures(stop, it, {}) }

    @Test
    fun tappedStopShowsItsNextDeparturesAndOpensItsBoard() {
        val (screen, home) = HomeSupport.start()
        val map = screen.findViewById<MapView>(R.id.mapView)
        val stop = HomeSupport.nearbyStops(UserSettings.getObject("last_map_location", GeoCoordinate::class.java)!!)
            .first { it.transitMode == "bus" && it.indicator != null }
        HomeSupport.tap(home, stop.coordinate.latLng())
        assertEquals(listOf(stop.name), TestSupport.texts(map).take(1))
        // Before the answer arrives, the callout shows the stop's name first and a loading text.
        assertTrue(TestSupport.texts(map).contains(screen.getString(R.string.loading)))

        // The callout lists the destinations of at most the first five departures.
        val expected = board(stop).getAllDepartures().take(5).map { it.destination }
        TestSupport.waitFor("the departures") { map.findViewById<ViewGroup>(R.id.vwDepartures)?.childCount == expected.size }
        val rows = map.findViewById<ViewGroup>(R.id.vwDepartures)
        assertEquals(expected, (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.lblDestination).text })
        // back on Home from another tab, the open callout refreshes again
        for (tab in listOf(R.id.tab_favourites, R.id.tab_home)) screen.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
        // The refresh timer must be running again after the return to Home.
        assertNotNull(MainScreen_Home::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(home))

        assertTrue(HomeSupport.click(map, screen.getString(R.string.all_departures)))
        val opened = TestSupport.nextStarted()!!
        assertEquals(BusDepartureBoardScreen::class.java.name, opened.component!!.className)
        assertTrue(opened.getStringExtra("payload")!!.contains("\"id\":\"${stop.id}\""))

        // A tap 0.02 degrees north of the stop is off the marker, so the callout closes and the
        // shared stop is cleared.
        HomeSupport.tap(home, LatLng(stop.coordinate.latitude + 0.02, stop.coordinate.longitude))
        assertEquals(0, map.childCount)
        assertNull(Details.stop)

        // the first stop's departures, answered once a second stop is tapped, stay out of the second's callout
        val other = HomeSupport.nearbyStops(stop.coordinate).first { it.transitMode == "bus" && it.coordinate.latitude < stop.coordinate.latitude - 0.003 }
        val first = board(stop).getAllDepartures().map { it.id }.toSet()
        val gate = CountDownLatch(1)
        var late = false
        // Requests for the first stop block until the gate opens and then mark the answer as late;
        // all other requests pass straight through.
        answering({ uri -> if (stop.id in uri) { gate.await(); late = true }; backend(uri) }) {
            HomeSupport.tap(home, stop.coordinate.latLng())
            HomeSupport.tap(home, other.coordinate.latLng())
            TestSupport.waitFor("the second stop's departures") { Details.status == "OK" }
            gate.countDown()
            var turns = 0
            // The extra turns give the late answer time to be handled before the check.
            TestSupport.waitFor("the first stop's answer") { late && ++turns > 10 }
            assertEquals(other.id, Details.stop!!.id)
            // No departure of the first stop may appear in the second stop's callout.
            assertEquals(emptySet<String>(), Details.departures.map { it.id }.intersect(first))
        }
    }

    @Test
    fun calloutShowsLoadingFailureNoneOrAtMostFiveRowsAndEightLines() {
        val screen = TestSupport.start(MainScreen::class.java)
        val stop = HomeSupport.nearbyStops(GeoCoordinate(51.5077, -0.1281)).first { it.routes.isNotEmpty() }
        val departures = board(stop).getAllDepartures()
        val adapter = MapCalloutAdapter(screen.layoutInflater)
        fun show(status: String, list: List<Departure>): View {
            Details.stop = stop
            Details.departures = list
            // Status and departures reach the view only through the static Details.
            return adapter.departureBoardCalloutView(status)
        }
        fun message(v: View) = v.findViewById<TextView>(R.id.lblMessage).text.toString()
        fun rows(v: View) = v.findViewById<ViewGroup>(R.id.vwDepartures).childCount

        // More than five departures are needed for the cap to show.
        assertTrue(departures.size > 5)
        show("loading", departures).let { assertEquals(screen.getString(R.string.loading), message(it)); assertEquals(0, rows(it)) }
        // The show-all control stays visible when rows are cut to five.
        show("OK", departures).let { assertEquals(5, rows(it)); assertEquals(View.VISIBLE, it.findViewById<View>(R.id.vwShowAllDepartures).visibility) }
        assertEquals(3, rows(show("OK", departures.take(3))))
        assertEquals(screen.getString(R.string.no_current_departures), message(show("OK", emptyList())))
        // A status other than "loading" or "OK" is shown as the message.
        assertEquals("Could not connect", message(show("Could not connect", departures)))
        // an entry the filter drops (null in the answer) is not among the five rows
        assertEquals(5, rows(show("OK", Gson().fromJson("[null]", Array<Departure>::class.java).toList() + departures)))

        stop.routes = List(11) { stop.routes[0] }
        // Eleven routes give nine children in the lines view.
        assertEquals(9, show("loading", emptyList()).findViewById<ViewGroup>(R.id.vwLines).childCount)
        // Resets the shared static Details so later tests start empty.
        Details.clear()
    }
}

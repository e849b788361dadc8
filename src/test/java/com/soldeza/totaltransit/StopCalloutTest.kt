package com.soldeza.totaltransit

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.models.DepartureBoard
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.screens.BusDepartureBoardScreen
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.UserSettings
import com.soldeza.totaltransit.ui.MapCalloutAdapter
import com.soldeza.totaltransit.ui.MapCalloutAdapter.MapDepartureBoardCalloutDetails as Details
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 4, the stop callout: a tapped stop marker shows loading, then up to 5 departures, and opens the stop's board. */
@RunWith(AppTestRunner::class)
class StopCalloutTest {
    private fun board(stop: StopPoint) = HomeSupport.await<DepartureBoard> { HttpRequest.departures(stop, it, {}) }

    @Test
    fun tappedStopShowsItsNextDeparturesAndOpensItsBoard() {
        val (screen, home) = HomeSupport.start()
        val map = screen.findViewById<MapView>(R.id.mapView)
        val stop = HomeSupport.nearbyStops(UserSettings.getObject("last_map_location", GeoCoordinate::class.java)!!)
            .first { it.transitMode == "bus" && it.indicator != null }
        HomeSupport.tap(home, stop.coordinate.latLng())
        assertEquals(listOf(stop.name), TestSupport.texts(map).take(1))
        assertTrue(TestSupport.texts(map).contains(screen.getString(R.string.loading)))

        val expected = board(stop).getAllDepartures().take(5).map { it.destination }
        TestSupport.waitFor("the departures") { map.findViewById<ViewGroup>(R.id.vwDepartures)?.childCount == expected.size }
        val rows = map.findViewById<ViewGroup>(R.id.vwDepartures)
        assertEquals(expected, (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.lblDestination).text })

        assertTrue(HomeSupport.click(map, screen.getString(R.string.all_departures)))
        val opened = TestSupport.nextStarted()!!
        assertEquals(BusDepartureBoardScreen::class.java.name, opened.component!!.className)
        assertTrue(opened.getStringExtra("payload")!!.contains("\"id\":\"${stop.id}\""))

        HomeSupport.tap(home, LatLng(stop.coordinate.latitude + 0.02, stop.coordinate.longitude))
        assertEquals(0, map.childCount)
        assertNull(Details.stop)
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
            return adapter.departureBoardCalloutView(status)
        }
        fun message(v: View) = v.findViewById<TextView>(R.id.lblMessage).text.toString()
        fun rows(v: View) = v.findViewById<ViewGroup>(R.id.vwDepartures).childCount

        assertTrue(departures.size > 5)
        show("loading", departures).let { assertEquals(screen.getString(R.string.loading), message(it)); assertEquals(0, rows(it)) }
        show("OK", departures).let { assertEquals(5, rows(it)); assertEquals(View.VISIBLE, it.findViewById<View>(R.id.vwShowAllDepartures).visibility) }
        assertEquals(3, rows(show("OK", departures.take(3))))
        assertEquals(screen.getString(R.string.no_current_departures), message(show("OK", emptyList())))
        assertEquals("Could not connect", message(show("Could not connect", departures)))

        stop.routes = List(11) { stop.routes[0] }
        assertEquals(9, show("loading", emptyList()).findViewById<ViewGroup>(R.id.vwLines).childCount)
        Details.clear()
    }
}

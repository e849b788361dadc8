/*
 * Checks the model classes on their own. The geometry checks cover bounding boxes built from
 * GeoCoordinate points, circular regions measured in metres with SphericalUtil, and the offset
 * applied by anonymized. The remaining checks cover transfer counting on Trip, Timepoint's plain
 * and size-scaled text, flattening of NearbyRoutes categories parsed with Gson, and the fields
 * SearchResult takes from a stop, a placemark or the current location. Global.currentLocation is
 * set during the last test and reset to null at its end, because it is shared static state.
 */
package com.soldeza.totaltransit

import android.text.style.RelativeSizeSpan
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.maps.android.SphericalUtil
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.GeoBounds
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.SearchResult
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.models.Timepoint
import com.soldeza.totaltransit.models.Trip
import com.soldeza.totaltransit.models.TripLeg
import com.soldeza.totaltransit.static_.Global
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Job 18: the models' rules: GeoBounds, GeoCoordinate, Trip, Timepoint, NearbyRoutes and SearchResult conversions. */
@RunWith(AppTestRunner::class)
class ModelsTest {
    @Before
    fun ready() = TestSupport.appReady()

    private val centre = GeoCoordinate(51.5077, -0.1281)

    @Test
    fun boundsAndRegionsEncloseTheirPoints() {
        val bounds = GeoBounds()
        // The extremes on each axis come from different points, so the box must take the minimum
        // and maximum of each axis separately: south 51.4, west -0.2, north 51.6, east -0.1.
        listOf(GeoCoordinate(51.5, -0.2), GeoCoordinate(51.6, -0.1), GeoCoordinate(51.4, -0.15)).forEach { bounds.add(it) }
        val box = bounds.getLatLngBounds()
        assertEquals(listOf(51.4, -0.2, 51.6, -0.1), listOf(box.southwest.latitude, box.southwest.longitude, box.northeast.latitude, box.northeast.longitude))

        // null selects toRegion's default size. Each of the four edges, measured along the
        // centre's meridian or parallel, must lie 1800 m away for the default, or at the given
        // radius, within 5 m.
        for (radius in listOf(null, 500.0)) {
            val region = if (radius == null) centre.toRegion() else centre.toRegion(radius)
            val reach = listOf(LatLng(region.northeast.latitude, centre.longitude), LatLng(region.southwest.latitude, centre.longitude),
                LatLng(centre.latitude, region.northeast.longitude), LatLng(centre.latitude, region.southwest.longitude))
                .map { SphericalUtil.computeDistanceBetween(centre.latLng(), it) }
            reach.forEach { assertEquals(radius ?: 1800.0, it, 5.0) }
        }

        // anonymized adds the same offset, between 0 and 0.01 degrees, to both latitude and
        // longitude, and leaves the original coordinate unchanged.
        val moved = centre.anonymized()
        val shift = moved.latitude - centre.latitude
        assertEquals(shift, moved.longitude - centre.longitude, 1e-9)
        assertTrue(shift in 0.0..0.01)
        assertEquals(listOf(51.5077, -0.1281), listOf(centre.latitude, centre.longitude))
    }

    @Test
    fun tripsTimepointsAndRouteListsFollowTheirRules() {
        // Builds a trip from its leg modes and returns the transfer count. The expected values
        // equal the number of transit legs minus one: two transit legs give 1, one gives 0, none
        // gives -1.
        fun trip(vararg modes: String) = Trip().apply { legs = modes.map { m -> TripLeg().apply { mode = m } } }.numberOfTransfers()
        assertEquals(listOf(1, 0, -1), listOf(trip("walking", "transit", "walking", "transit"), trip("transit"), trip("walking")))

        val time = Timepoint().apply { displayTime = "5"; prefix = "in"; suffix = "min" }
        assertEquals("in 5 min", time.formatted())
        // A scale of 0.25 drops the spaces and shrinks the prefix and suffix: in "in5min", "in"
        // spans 0 to 2 and "min" spans 3 to 6, leaving the time at full size.
        val scaled = time.formattedWithScale(0.25f)
        val spans = scaled.getSpans(0, scaled.length, RelativeSizeSpan::class.java)
        assertEquals("in5min", scaled.toString())
        assertEquals(listOf(0, 2, 3, 6), spans.flatMap { listOf(scaled.getSpanStart(it), scaled.getSpanEnd(it)) })
        assertTrue(spans.all { it.sizeChange == 0.25f })
        // Without a prefix or suffix, both forms are just the bare time and carry no spans.
        val bare = Timepoint().apply { displayTime = "12:05" }
        assertEquals(listOf("12:05", "12:05"), listOf(bare.formatted(), bare.formattedWithScale().toString()))
        assertEquals(0, bare.formattedWithScale().getSpans(0, 5, Any::class.java).size)

        // bus-11 is listed in two categories and appears twice in the result, so flattening joins
        // routes in category order without removing duplicates.
        val json = """{"categories":[{"id":"bus","name":"Bus","routes":[{"id":"bus-11"},{"id":"bus-139"}]},{"id":"fav","name":"Fav","routes":[{"id":"bus-11"}]}]}"""
        assertEquals(listOf("bus-11", "bus-139", "bus-11"), Gson().fromJson(json, APIResponse.NearbyRoutes::class.java).flattenCategories().map { it.id })
        // A body with no categories flattens to an empty list.
        assertEquals(0, Gson().fromJson("{}", APIResponse.NearbyRoutes::class.java).flattenCategories().size)
    }

    @Test
    fun searchResultsConvertStopsPlacesAndTheUsersLocation() {
        val stop = StopPoint().apply { id = "bus-trafalgar-sq"; name = "Trafalgar Square"; coordinate = centre }
        // A stop gives category stopPoint, takes the stop's id and name, and keeps the stop object
        // itself.
        val fromStop = SearchResult(stop)
        assertEquals(listOf("stopPoint", "bus-trafalgar-sq", "Trafalgar Square"), listOf(fromStop.category, fromStop.id, fromStop.title))
        assertSame(stop, fromStop.stopPoint)
        // Converting back from a stop leaves the address null and reuses the stop's coordinate
        // instance.
        val built = fromStop.toPlacemark()
        assertEquals(listOf("bus-trafalgar-sq", "Trafalgar Square", null), listOf(built.id, built.name, built.address))
        assertSame(centre, built.coordinate)

        val place = Placemark("Tate Modern", GeoCoordinate(51.5076, -0.0994)).apply { address = "Bankside" }
        val fromPlace = SearchResult(place)
        assertEquals(listOf("placemark", place.id, "Tate Modern", "Bankside"), listOf(fromPlace.category, fromPlace.id, fromPlace.title, fromPlace.subtitle))
        assertSame(place, fromPlace.toPlacemark())

        // With no current location, fromCurrentLocation returns the same object and keeps its
        // search category, title and empty subtitle.
        val typed = SearchResult("Strand", centre)
        assertSame(typed, typed.fromCurrentLocation())
        assertEquals(listOf("search", "Strand", null), listOf(typed.category, typed.title, typed.subtitle))
        // Once a current location exists, the same object is rewritten in place as the
        // userLocation entry, taking the location's address as its subtitle and its coordinate
        // instance.
        Global.currentLocation = place
        typed.fromCurrentLocation()
        assertEquals(listOf("userLocation", "userLocation", "My location", "Bankside"), listOf(typed.id, typed.category, typed.title, typed.subtitle))
        assertSame(place.coordinate, typed.coordinate)
        Global.currentLocation = null
    }
}

/*
 * Robolectric tests of Home search that drive the FloatingSearchView by setting its EditText's
 * text and then read the suggestion rows as the texts under the view. Expected rows come from the
 * same HttpRequest calls the screen makes, fetched through HomeSupport.await. Choosing a row opens
 * an action sheet dialog; the tests press its buttons and check the camera, the search pin, the
 * recent searches, alert titles or the Plan Trip screen.
 */
package com.soldeza.totaltransit

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.arlib.floatingsearchview.FloatingSearchView
import com.google.android.gms.maps.MapView
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.SearchResult
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.RecentSearchResultsHelper
import com.soldeza.totaltransit.static_.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Job 3, Home search: suggestions while typing, the action sheet, nearby stops and directions. */
@RunWith(AppTestRunner::class)
class HomeSearchTest {
    /**
     * Reaches the EditText as the first child of the search view's first child, so the test
     * depends on that internal layout.
     */
    private fun input(screen: MainScreen) = (screen.findViewById<FloatingSearchView>(R.id.searchView).getChildAt(0) as ViewGroup).getChildAt(0) as EditText
    /**
     * The first text found under the search view is dropped; what is left are the suggestion rows.
     */
    private fun rows(screen: MainScreen) = TestSupport.texts(screen.findViewById(R.id.searchView)).drop(1)
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    /**
     * Autocomplete with no location; the error callback does nothing, so a failed request shows
     * only as a waitFor timeout.
     */
    private fun places(query: String) = HomeSupport.await<List<SearchResult>> { done -> HttpRequest.placeAutocomplete(query, null, { _, r -> done(r) }, {}) }

    @Test
    fun typedPlaceOpensTheSheetAndShowsItsNearbyStops() {
        val (screen, home) = HomeSupport.start()
        val tate = places("tate").first()
        input(screen).setText("tate")
        TestSupport.waitFor("suggestions") { rows(screen).contains(tate.title) }
        HomeSupport.click(screen.findViewById(R.id.searchView), tate.title)
        sheet().findViewById<View>(R.id.btnNearbyStops).performClick()
        // Nearby Stops must centre the camera on the place, within 1e-9 degrees.
        assertEquals(tate.coordinate.latitude, home.map.cameraPosition.target.latitude, 1e-9)
        // The map view's only texts must be the place's title and subtitle.
        assertEquals(listOf(tate.title, tate.subtitle), TestSupport.texts(screen.findViewById<MapView>(R.id.mapView)))
        // The chosen place must become the newest recent search.
        assertEquals(tate.id, RecentSearchResultsHelper.get().first().id)
    }

    @Test
    fun suggestionsListStopsThenPlacesAndThreeWordsAreLookedUp() {
        val (screen, home) = HomeSupport.start()
        // single() also asserts that exactly one stop matches; the next line does the same for
        // places.
        val stop = HomeSupport.await<List<SearchResult>> { done -> HttpRequest.searchStops("st paul", GeoCoordinate(51.5, -0.12), { _, r -> done(r) }, {}) }.single()
        val place = places("st paul").single()
        input(screen).setText("st paul")
        // Four rows means a title and a subtitle for the one stop and the one place, in that
        // order.
        TestSupport.waitFor("stops and places") { rows(screen).size == 4 }
        assertEquals(listOf(stop.title, stop.subtitle, place.title, place.subtitle), rows(screen))

        input(screen).setText("daring.lion.ra")
        // A dotted three-word query is looked up, and its answer becomes the first row.
        TestSupport.waitFor("three words") { rows(screen).firstOrNull()?.contains("daring.lion.ra") == true }
        HomeSupport.click(screen.findViewById(R.id.searchView), rows(screen)[0])
        // The lookup answers asynchronously, so the sheet is waited for before it is used.
        TestSupport.waitFor("the sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnNearbyStops) != null }
        sheet().findViewById<View>(R.id.btnNearbyStops).performClick()
        // The camera target must equal the search pin's position exactly.
        assertEquals(home.searchResultPin!!.position, home.map.cameraPosition.target)
        assertTrue(home.searchResultPin!!.title!!.contains("daring.lion.ra"))

        // a later query shows no three-words row of an earlier one; a field cleared at once drops the answers on their way
        input(screen).setText("st paul")
        TestSupport.waitFor("stops and places only") { rows(screen) == listOf(stop.title, stop.subtitle, place.title, place.subtitle) }
        // settled joins the requests "tower" started and runs what they posted; the field was
        // already cleared, so those answers must leave the list empty.
        HomeSupport.settled { input(screen).setText("tower"); input(screen).setText("") }
        assertEquals(emptyList<String>(), rows(screen))
    }

    @Test
    fun directionsNeedALocationAndAPlaceAtLeast300mAway() {
        val (screen, home) = HomeSupport.start()
        val tate = places("tate").first()
        // Selecting the result again gives a fresh sheet each time; the latest alert title, or
        // null, is returned.
        fun directions(): String? {
            home.searchResultSelected(tate)
            sheet().findViewById<View>(R.id.btnGetDirections).performClick()
            return shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title?.toString()
        }
        // No current location has been set yet, so the location dialog comes first.
        assertEquals(screen.getString(R.string.dialog_dont_know_current_location_header), directions())
        // 0.0026 degrees is about 290 m north of the place and is refused as too close; 0.0028
        // degrees, about 311 m, goes on to Plan Trip.
        Global.currentLocation = Placemark("Here", GeoCoordinate(tate.coordinate.latitude + 0.0026, tate.coordinate.longitude))
        assertEquals(screen.getString(R.string.dialog_too_close_to_plan_trip_title), directions())
        Global.currentLocation = Placemark("Here", GeoCoordinate(tate.coordinate.latitude + 0.0028, tate.coordinate.longitude))
        directions()
        TestSupport.waitFor("plan trip") { HomeSupport.planned(screen).containsAll(listOf("Here", tate.title)) }
    }

    @Test
    fun focusSuggestsLocationHomeWorkThenRecentsUpToSix() {
        val (screen, _) = HomeSupport.start()
        Global.currentLocation = Placemark("Here", GeoCoordinate(51.5, -0.12))
        for ((key, name) in listOf("home" to "Casa", "work" to "Office")) {
            UserSettings.setObject("saved.places.$key", Placemark(name, GeoCoordinate(51.5, -0.1)).apply { id = key.uppercase() })
        }
        for (i in 1..5) RecentSearchResultsHelper.add(SearchResult("Recent $i", GeoCoordinate(51.5, -0.1)))
        input(screen).requestFocus()
        // Six entries give eight rows: my location, Home with "Casa", Work with "Office", then the
        // three newest of the five recents, newest first.
        assertEquals(listOf(screen.getString(R.string.my_location), screen.getString(R.string.home), "Casa",
            screen.getString(R.string.work), "Office", "Recent 5", "Recent 4", "Recent 3"), rows(screen))
    }
}

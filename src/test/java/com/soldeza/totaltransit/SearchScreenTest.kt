/*
 * Checks SearchScreen from start to finish. Before any typing, it should list the current location
 * and a result passed in as JSON. A query with no matches should show the no-results message. A
 * three-word name should be looked up before it is handed back. The chosen result reaches the
 * caller through Global.searchResult, and the screen then finishes.
 */
package com.soldeza.totaltransit

import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.soldeza.totaltransit.TestSupport.texts
import com.soldeza.totaltransit.TestSupport.waitFor
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.SearchResult
import com.soldeza.totaltransit.screens.SearchScreen
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.l10n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 11: SearchScreen (what it offers before typing, three-word names looked up before they are handed back, no results). */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h2000dp")
class SearchScreenTest {
    /**
     * setup() takes the activity through its full start-up, so its views exist when this returns.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(SearchScreen::class.java, intent.setClass(RuntimeEnvironment.getApplication(), SearchScreen::class.java)).setup().get()

    @Test
    fun offersLocationAndPassedInResultShowsNoResultsAndLooksUpAThreeWordName() {
        TestSupport.appReady()
        val passedIn = SearchResult(Placemark("Somewhere", GeoCoordinate(51.5, -0.1)).also { it.address = "1 High Street" })
        // A current location is set so the "my location" row is offered.
        Global.currentLocation = Placemark("Here", GeoCoordinate(51.51, -0.12))
        val search = open(Intent().putExtra("title", "Pick a place").putExtra("passedInSearchResult", Gson().toJson(passedIn)))
        val rows = search.findViewById<ViewGroup>(R.id.vwResults)
        val offered = listOf(l10n.text("[my_location]"), "Somewhere", "1 High Street")
        // The passed-in result shows its name and then its address as separate texts.
        assertEquals(offered, texts(rows))
        assertEquals("Pick a place", search.supportActionBar!!.title)

        val field = search.findViewById<EditText>(R.id.txtSearch)
        field.setText("zzzq")
        waitFor("no results") { search.findViewById<TextView>(R.id.lblError).isShown }
        assertEquals(l10n.text("[screens_no_results]"), search.findViewById<TextView>(R.id.lblError).text.toString())
        // Whitespace-only input counts as empty and brings back the offers shown before typing.
        field.setText(" ")
        assertEquals(offered, texts(rows))

        field.setText("daring.lion.race")
        waitFor("the three-word name") { texts(rows).firstOrNull() == "///daring.lion.race" }
        rows.getChildAt(0).performClick()
        // The click starts a lookup, and the result is only handed back once it completes.
        waitFor("the chosen result") { Global.searchResult != null }
        assertTrue(search.isFinishing)
        assertEquals("daring.lion.race", Global.searchResult!!.id)
        // After the lookup the result must no longer carry the "w3w" category, and it must have a
        // resolved coordinate.
        assertNotEquals("w3w", Global.searchResult!!.category)
        assertTrue(Global.searchResult!!.toPlacemark().coordinate.latitude > 0)
    }
}

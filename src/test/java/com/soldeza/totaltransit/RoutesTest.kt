/*
 * Runs the Routes tab of MainScreen against the test backend and checks the nearby list, search,
 * the error fallback, opening a route, and RouteMapScreen's stops and pattern picker. The @Before
 * hook readies the app, opens the tab and waits for the nearby header, so each test starts from a
 * loaded list. rows() reads the texts of laid-out child views and routes() reads the adapter's
 * route items, and the tests compare the two. answering swaps chosen backend replies for a block
 * of steps, to force failures or to hold an answer back.
 */
package com.soldeza.totaltransit

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.soldeza.totaltransit.TestSupport.texts
import com.soldeza.totaltransit.TestSupport.waitFor
import com.soldeza.totaltransit.models.Route
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.screens.MainScreen_Routes
import com.soldeza.totaltransit.screens.RouteMapScreen
import com.soldeza.totaltransit.static_.l10n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch

/** Job 8 (Routes tab: nearby routes, search, a route opens its map) and RouteMapScreen with its pattern picker. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h2000dp")
class RoutesTest {
    private lateinit var screen: MainScreen
    private val table get() = screen.findViewById<ListView>(R.id.tblView)
    /**
     * Only laid-out children are counted; the tall h2000dp configuration lets every row lay out,
     * so child i+1 matches route i after the header.
     */
    private fun rows() = (0 until table.childCount).map { texts(table.getChildAt(it)) }
    /**
     * Items with a null route, such as the header, are skipped, so index 0 is the first real
     * route.
     */
    private fun routes() = (0 until table.adapter.count).mapNotNull { (table.adapter.getItem(it) as MainScreen_Routes.TableItem).route }

    @Before
    fun open() {
        TestSupport.appReady()
        screen = mainScreenOn(R.id.tab_routes).get()
        waitFor("nearby routes") { table.childCount > 1 && rows()[0] == listOf(l10n.text("[nearby_routes]")) }
    }

    @Test
    fun listsNearbyRoutesWithTheirAlertsSearchesAndOpensARoute() {
        val nearby = routes()
        // One header plus one row per route, so the nearby list has no second section.
        assertEquals(nearby.size + 1, table.childCount)
        val modes = nearby.map { it.transitMode }
        // Rebuilding the list mode by mode, in first-seen order, equals the original only when
        // each mode forms one run: [bus, bus, train] passes, while [bus, train, bus] becomes [bus,
        // bus, train] and fails.
        assertEquals(modes.distinct().flatMap { mode -> modes.filter { it == mode } }, modes)
        for ((index, route) in nearby.withIndex()) {
            val row = table.getChildAt(index + 1)
            // singleOrNull gives null for zero or several alerts, so then the description shows
            // instead of an alert title.
            assertEquals(listOf(route.formattedName(), route.alerts.singleOrNull()?.title ?: route.description), texts(row))
            // Severity 2 expects amber and 3 expects red; any other case skips the colour check
            // through continue.
            val colour = mapOf(2 to R.color.statusAmber, 3 to R.color.statusRed)[route.alerts.singleOrNull()?.severity] ?: continue
            assertEquals(ContextCompat.getColor(screen, colour), row.findViewById<TextView>(R.id.lblDestination).currentTextColor)
        }
        // The nearby data must hold severities 1, 2 and 3, so both colour branches and the plain
        // case are exercised.
        assertEquals(setOf(1, 2, 3), nearby.mapNotNull { it.alerts.singleOrNull()?.severity }.toSet())

        val search = screen.findViewById<SearchView>(R.id.searchbar)
        search.setQuery("bak", false)
        waitFor("search results") { rows().firstOrNull() == listOf(l10n.text("[search_results]")) }
        assertEquals(listOf("139", "BAK"), routes().map { it.formattedName() }.sorted())
        search.setQuery("", false)
        waitFor("nearby routes again") { rows().firstOrNull() == listOf(l10n.text("[nearby_routes]")) }

        // a failed search shows the nearby routes instead, and the error when those fail too
        val page = "<html></html>".toByteArray()
        fun shown(frame: Int) = screen.findViewById<View>(frame).visibility == View.VISIBLE
        // A searchRoutes URI also contains "Routes?", so this fails both the search and the nearby
        // fallback, which leaves only the error frame.
        answering({ uri -> if ("Routes?" in uri) page else backend(uri) }) {
            search.setQuery("bakerloo", false)
            waitFor("the error") { shown(R.id.frameError) }
        }
        // Only the search fails here, so the nearby list loads in its place.
        answering({ uri -> if ("searchRoutes" in uri) page else backend(uri) }) {
            search.setQuery("bak", false)
            waitFor("nearby routes") { shown(R.id.frameBoard) && rows().firstOrNull() == listOf(l10n.text("[nearby_routes]")) }
        }
        // the answer to a search cleared before it came is dropped
        val gate = CountDownLatch(1)
        // Counts replies to every URI containing "Routes?", which covers both the nearby request
        // and the held search.
        var answered = 0
        var turns = 0
        answering({ uri -> if ("searchRoutes" in uri) gate.await(); backend(uri).also { if ("Routes?" in uri) answered++ } }) {
            search.setQuery("bakerloo", false)
            search.setQuery("", false)
            // answered == 1 means the nearby list has come back; the extra turns give the screen
            // more polls to settle before the gate opens.
            waitFor("the nearby routes") { answered == 1 && ++turns > 10 }
            gate.countDown()
            waitFor("the late answer") { answered == 2 && ++turns > 20 }
            // The nearby header still leads, so the late search reply was dropped.
            assertEquals(listOf(l10n.text("[nearby_routes]")), rows().firstOrNull())
        }

        table.getChildAt(1).performClick()
        val opened = TestSupport.nextStarted()!!
        assertEquals(RouteMapScreen::class.java.name, opened.component!!.className)
        assertEquals(nearby[0].id, Gson().fromJson(opened.getStringExtra("payload"), Route::class.java).id)
    }

    @Test
    fun routeMapListsThePatternsStopsAndSwitchesPatternInThePicker() {
        screen.findViewById<SearchView>(R.id.searchbar).setQuery("bakerloo", false)
        waitFor("Bakerloo") { rows().getOrNull(1)?.firstOrNull() == "BAK" }
        table.getChildAt(1).performClick()
        // The intent started by the click is used to launch RouteMapScreen directly.
        val map = TestSupport.start(RouteMapScreen::class.java, TestSupport.nextStarted()!!)
        val stops = map.findViewById<ViewGroup>(R.id.vwStops)
        waitFor("stops") { stops.childCount > 0 }
        val outbound = texts(stops)
        assertEquals("Oxford Circus Underground Station", outbound.first())
        assertEquals(l10n.text("[to_x]", outbound.last()), map.findViewById<TextView>(R.id.btnDirection).text.toString())

        map.findViewById<TextView>(R.id.btnDirection).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val choices = sheet.findViewById<ViewGroup>(R.id.vwContent)
        // The picker offers the current pattern first and then the one running the other way, each
        // named by its final stop.
        assertEquals(listOf(outbound.last(), outbound.first()).map { l10n.text("[to_x]", it) }, texts(choices))
        choices.getChildAt(1).performClick()
        assertFalse(sheet.isShowing)
        assertEquals(outbound.reversed(), texts(stops))
        assertEquals(l10n.text("[to_x]", outbound.first()), map.findViewById<TextView>(R.id.btnDirection).text.toString())
    }
}

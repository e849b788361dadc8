/*
 * Tests LiveTrackingScreen, reached by tapping a bus departure board row: the journey's stops,
 * which one is current and how passed ones are coloured, and saving and unsaving through the menu.
 * A saved tracker must appear in the Favourites tab by its title. SavedLiveTrackingHelper also
 * puts a tracker saved again last and gives it an expiry of about two hours.
 */
package com.soldeza.totaltransit

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.screens.LiveTrackingScreen
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.static_.SavedLiveTrackingHelper
import com.soldeza.totaltransit.ui.UIUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 11, LiveTrackingScreen: a board row's journey, stop by stop; a saved tracker is listed in Favourites. */
@RunWith(AppTestRunner::class)
class LiveTrackingTest {
    @Test
    fun boardRowOpensTheJourneyAndASavedTrackerIsListedInFavourites() {
        val board = BoardSupport.board(BoardSupport.stop("trafalgar", "bus-trafalgar-sq"))
        // Starts from an empty saved list so other tests' trackers do not count.
        SavedLiveTrackingHelper.set(mutableListOf())
        BoardSupport.rows(board)[0].performClick()
        // The tapped row's departure is the adapter's first item.
        val departure = board.findViewById<ListView>(R.id.tblView).adapter.getItem(0) as Departure
        val live = BoardSupport.follow() as LiveTrackingScreen
        // The short route name is used when the departure has one.
        val title = "${departure.shortRouteName ?: departure.routeName} to ${departure.destination}"
        assertEquals(title, live.supportActionBar!!.title)

        val points = live.findViewById<LinearLayout>(R.id.vwPoints)
        // The stop rows are filled in asynchronously.
        TestSupport.waitFor("the journey") { points.childCount > 0 }
        val rows = (0 until points.childCount).map { points.getChildAt(it) }
        val names = rows.map { it.findViewById<TextView>(R.id.lblTitle) }
        assertTrue(names.any { it.text.toString() == "Trafalgar Square" })
        assertEquals(departure.destination, names.last().text.toString())
        // Exactly one stop name is bold, the current stop, and the names before it use the
        // inactive colour.
        assertEquals(1, names.count { it.typeface?.style == Typeface.BOLD })
        val current = names.indexOfFirst { it.typeface?.style == Typeface.BOLD }
        assertTrue(names.take(current).all { it.currentTextColor == UIUtils.getColorFromID(R.color.inactiveText) })
        // Every row's time must read as HH:mm digits.
        assertTrue(rows.all { it.findViewById<TextView>(R.id.lblTime).text.matches(Regex("\\d\\d:\\d\\d")) })

        shadowOf(live).clickMenuItem(R.id.menuaction_save)
        assertTrue(SavedLiveTrackingHelper.exists(departure.id))
        val main = TestSupport.start(MainScreen::class.java)
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.tab_favourites
        // The new MainScreen's Favourites tab must list the tracker by its screen title.
        TestSupport.waitFor("the tracker in Favourites") { BoardSupport.rows(main).flatMap(BoardSupport::texts).contains(title) }
        shadowOf(live).clickMenuItem(R.id.menuaction_unsave)
        assertFalse(SavedLiveTrackingHelper.exists(departure.id))
    }

    @Test
    fun savingATrackerAgainMovesItLastAndItsExpiryIsKept() {
        TestSupport.appReady()
        SavedLiveTrackingHelper.set(mutableListOf())
        val stop = BoardSupport.stopJson("""{"id":"s","name":"Stop"}""")
        // Adding "a" a second time leaves one "a", now after "b".
        for (id in listOf("a", "b", "a")) SavedLiveTrackingHelper.add(stop, Departure().apply { this.id = id })
        assertEquals(listOf("b", "a"), SavedLiveTrackingHelper.get().map { it.id })
        val left = SavedLiveTrackingHelper.getOne("a")!!.expiryDate.time - System.currentTimeMillis()
        // 7,200,000 ms is two hours, so the expiry must fall between 100 s short of that and
        // exactly two hours.
        assertTrue(left in 7_100_000..7_200_000)
    }
}

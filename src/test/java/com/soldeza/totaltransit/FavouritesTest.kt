/*
 * Exercises the favourites tab of MainScreen through its list rows, popup menus and dialogs, and
 * checks the effects on SavedPlacesHelper and the trip plan. Each test opens the main screen on
 * the favourites tab; the h2000dp height lets the whole list be laid out as ListView children, so
 * rows are read through childCount. Places are read as the texts of the rows between the places
 * header and the add place row, and new places are picked through SearchScreen with
 * searchScreenChooses.
 */
package com.soldeza.totaltransit

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.soldeza.totaltransit.TestSupport.texts
import com.soldeza.totaltransit.TestSupport.waitFor
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.screens.MainScreen_Favourites
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.SavedPlacesHelper
import com.soldeza.totaltransit.static_.l10n
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Job 9: Favourites (home, work and places set through SearchScreen; move to top, delete; a place plans a trip). */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h2000dp")
class FavouritesTest {
    private lateinit var main: ActivityController<MainScreen>
    private val screen get() = main.get()
    private val table get() = screen.findViewById<ListView>(R.id.tblView)
    private val home get() = l10n.text("[home]")

    @Before
    fun open() {
        TestSupport.appReady()
        main = mainScreenOn(R.id.tab_favourites)
    }

    private fun places(): List<List<String>> {
        // Reading starts only once the ListView has laid out more than five child rows.
        waitFor("the places") { table.childCount > 5 }
        val all = (0 until table.childCount).map { texts(table.getChildAt(it)) }
        // The slice runs from just after the places header to just before the add place row:
        // children header, Home, Work, add place give the rows Home and Work.
        return all.subList(all.indexOf(listOf(l10n.text("[places]"))) + 1, all.indexOf(listOf(l10n.text("[add_place]"))))
    }

    /**
     * A row is found by its first visible text, so the title must be the first text the row shows.
     */
    private fun row(title: String) = (0 until table.childCount).map { table.getChildAt(it) }.first { texts(it).firstOrNull() == title }

    private fun choose(row: String, query: String, title: String) {
        places()
        row(row).performClick()
        searchScreenChooses(main, query, title)
    }

    private fun menu(title: String, action: Int? = null): List<String> {
        row(title).findViewById<View>(R.id.iconRight).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's click listener is called directly with the item found by id; the returned
        // titles are those of all items in the popup, whether or not one was clicked.
        if (action != null) shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(action))
        return (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() }
    }

    private fun addPlace(query: String, title: String, name: String) {
        choose(l10n.text("[add_place]"), query, title)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.txtName).setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun setsHomeAndPlacesThroughSearchMovesAndDeletesThem() {
        val set = l10n.text("[set]")
        // With nothing saved, the Home and Work rows show the set text in place of a place.
        assertEquals(listOf(listOf(home, set), listOf(l10n.text("[work]"), set)), places())
        choose(home, "tate", "Tate Modern")
        addPlace("tower", "Tower Bridge", "  The bridge ")
        // A name of one space falls back to the place's own title, British Museum, as the later
        // checks show, while "  The bridge " is stored trimmed.
        addPlace("british", "British Museum", " ")
        waitFor("three places") { places().size == 4 }
        // A named place shows its name and then its address; Home shows the chosen place's title.
        assertEquals(listOf(listOf(home, "Tate Modern"), listOf(l10n.text("[work]"), set), listOf("The bridge", "Tower Bridge Road, London SE1 2UP")), places().take(3))

        // A saved place offers move to top and delete, and moving puts British Museum first among
        // saved places, just below Home and Work.
        assertEquals(listOf(l10n.text("[move_to_top]"), l10n.text("[delete]")), menu("British Museum", R.id.menuaction_movetotop))
        waitFor("moved") { places()[2][0] == "British Museum" }
        assertEquals(listOf("British Museum", "The bridge"), SavedPlacesHelper.get().map { it.name })

        // Home offers delete only.
        assertEquals(listOf(l10n.text("[delete]")), menu(home))
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.frameContent) as MainScreen_Favourites
        // moveToTop is called directly with a HOME item, which the menu does not offer, to reach
        // the alert that refuses it.
        fragment.moveToTop(MainScreen_Favourites.SavedTableItem("HOME", "place", home, null))
        assertEquals(l10n.text("[bx__cannot_move_home_or_work]"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        menu(home, R.id.menuaction_delete)
        menu("The bridge", R.id.menuaction_delete)
        // After Home and The bridge are deleted, Home reads set again and one saved place remains.
        waitFor("deleted") { places().size == 3 }
        assertEquals(listOf(home, set), places()[0])
        assertEquals(listOf("British Museum"), SavedPlacesHelper.get().map { it.name })
    }

    @Test
    fun aSavedPlacePlansATripFromTheCurrentLocationUnlessUnknownOrTooClose() {
        SavedPlacesHelper.add(Placemark("St Paul's Cathedral", GeoCoordinate(51.5138, -0.0984)))
        // Pausing and resuming makes the screen show the place added straight into
        // SavedPlacesHelper.
        main.pause().resume()
        places()
        row("St Paul's Cathedral").performClick()
        // With no current location known, a click asks about the location instead of planning.
        assertEquals(l10n.text("[dialog_dont_know_current_location_header]"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // Ludgate Hill lies roughly 180 m from the cathedral, and the app treats that as too close
        // to plan a trip.
        Global.currentLocation = Placemark("Ludgate Hill", GeoCoordinate(51.5139, -0.1010))
        row("St Paul's Cathedral").performClick()
        assertEquals(l10n.text("[dialog_too_close_to_plan_trip_title]"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // From Trafalgar Square the trip is planned: the tab switches to plan trip with the
        // current location as start and the place as finish.
        Global.currentLocation = Placemark("Trafalgar Square", GeoCoordinate(51.5077, -0.1281))
        row("St Paul's Cathedral").performClick()
        waitFor("the trip's ends on Plan trip") { screen.findViewById<TextView?>(R.id.lblFinish)?.text.toString() == "St Paul's Cathedral" }
        assertEquals(R.id.tab_plantrip, screen.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertEquals("Trafalgar Square", screen.findViewById<TextView>(R.id.lblStart).text.toString())
    }
}

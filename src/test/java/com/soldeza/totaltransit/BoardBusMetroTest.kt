/*
 * Drives the bus and metro departure boards through the app's own screens. BoardSupport finds a
 * stop through the app's stop search against the backend server, opens the board the way the main
 * screen does, and waits for the list rows, which it builds through the adapter. Each test then
 * compares the shown views with the Departure objects behind the adapter, or with what
 * SavedStopsHelper holds after menu actions. Dialog clicks and loads finish later, so each check
 * of a later state goes through TestSupport.waitFor instead of asserting at once.
 */
package com.soldeza.totaltransit

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.screens.BusDepartureBoardScreen
import com.soldeza.totaltransit.screens.MetroDepartureBoardScreen
import com.soldeza.totaltransit.static_.SavedStopsHelper
import com.soldeza.totaltransit.static_.l10n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** Job 5: the bus and metro departure boards (rows, pull to refresh, favourites, report issue, unknown stop). */
@RunWith(AppTestRunner::class)
class BoardBusMetroTest {
    @Test
    fun busAndMetroBoardsShowMinutesUnderAnHourElseTheTime() {
        // The same stop is opened once as bus and once as tram, and the screen class asserted next
        // shows that the transit mode alone picks which board class opens.
        for ((mode, screen) in listOf("bus" to BusDepartureBoardScreen::class.java, "tram" to MetroDepartureBoardScreen::class.java)) {
            val stop = BoardSupport.stop("trafalgar", "bus-trafalgar-sq").apply { transitMode = mode }
            val board = BoardSupport.board(stop)
            assertEquals(screen, board.javaClass)
            assertEquals(stop.name, board.findViewById<TextView>(R.id.lblStopName).text.toString())
            val list = board.findViewById<ListView>(R.id.tblView)
            // Row i is matched with adapter item i, because BoardSupport.rows builds each row with
            // the adapter's getView at that position.
            val kinds = BoardSupport.rows(board).mapIndexed { i, row ->
                val departure = list.adapter.getItem(i) as Departure
                val time = departure.expectedAt ?: departure.scheduledFor
                assertEquals(departure.shortRouteName ?: departure.routeName, row.findViewById<TextView>(R.id.lblLineName).text.toString())
                // A row shows either the minutes block or the clock time, never both: a departure
                // 12 minutes away shows 12 in lblMin with lblTime hidden, and one 75 minutes away
                // shows its displayTime instead.
                val underAnHour = row.findViewById<View>(R.id.vwMinutes).visibility == View.VISIBLE
                assertEquals(time.minutes < 60, underAnHour)
                assertEquals(!underAnHour, row.findViewById<View>(R.id.lblTime).visibility == View.VISIBLE)
                // A negative minutes value, for a departure already due, must read as 0.
                if (underAnHour) assertEquals(maxOf(time.minutes, 0).toString(), row.findViewById<TextView>(R.id.lblMin).text.toString())
                else assertEquals(time.displayTime, row.findViewById<TextView>(R.id.lblTime).text.toString())
                // The lambda returns whether the row showed minutes, so kinds holds one Boolean
                // per row.
                underAnHour
            }
            // The backend's board for this stop must hold at least one departure under an hour and
            // one at an hour or more, so both display branches are exercised.
            assertEquals(setOf(true, false), kinds.toSet())
            assertEquals(View.VISIBLE, board.findViewById<View>(R.id.serviceAlertView).visibility)

            // left and back within a minute: no new load, but the 30 s refresh starts again
            InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(board); callActivityOnResume(board) }
            // Each board class has its own timer field, so the cast picks the one to check; a
            // non-null timer after resume is the sign that the periodic refresh was set up again.
            assertNotNull(if (board is BusDepartureBoardScreen) board.timer else (board as MetroDepartureBoardScreen).timer)
        }
    }

    @Test
    fun pullToRefreshReloadsTheBoard() {
        val board = BoardSupport.board(BoardSupport.stop("trafalgar", "bus-trafalgar-sq"))
        BoardSupport.rows(board)
        val refresher = board.findViewById<SwipeRefreshLayout>(R.id.refresher)
        refresher.isRefreshing = true
        // SwipeRefreshLayout keeps its listener in the private field mListener with no public
        // getter, so reflection fetches the listener the board registered and calls it as a swipe
        // would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresher) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Setting isRefreshing to true first means this wait passes only once the board's reload
        // clears the spinner.
        TestSupport.waitFor("the refreshed board") { !refresher.isRefreshing }
    }

    @Test
    fun favouriteIsNamedOnAddAndRemovedOnConfirmAndIssuesGoByEmail() {
        val stop = BoardSupport.stop("waterloo", "tube-waterloo")
        // An empty saved-stop list makes the exact-list checks below hold whatever earlier tests
        // saved.
        SavedStopsHelper.set(mutableListOf())
        val board = BoardSupport.board(stop)
        val menu = board.findViewById<Toolbar>(R.id.toolbar).menu
        // An item counts as shown while the toolbar menu contains it; the board swaps the add and
        // remove items.
        fun has(item: Int) = menu.findItem(item) != null

        shadowOf(board).clickMenuItem(R.id.menuaction_add_favourite)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Confirming without typing saves the favourite under the stop's own name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor("the stop's own name") { SavedStopsHelper.get().map { it.name } == listOf(stop.name) }
        TestSupport.waitFor("the remove item") { has(R.id.menuaction_remove_favourite) && !has(R.id.menuaction_add_favourite) }

        shadowOf(board).clickMenuItem(R.id.menuaction_remove_favourite)
        // The removal confirmation is an AndroidX AlertDialog, so it is taken from ShadowDialog;
        // the stop must still be saved until its positive button is pressed.
        val confirm = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(SavedStopsHelper.exists(stop.id))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor("the add item") { !SavedStopsHelper.exists(stop.id) && has(R.id.menuaction_add_favourite) }

        shadowOf(board).clickMenuItem(R.id.menuaction_add_favourite)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The spaces around the typed name are trimmed on save, so the stored name is My tube.
        dialog.findViewById<EditText>(R.id.dialog_addfavourite_textfield).setText("  My tube  ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor("the typed name") { SavedStopsHelper.get().map { it.name } == listOf("My tube") }

        shadowOf(board).clickMenuItem(R.id.menuaction_reportissue)
        // Report issue starts an activity instead of showing a dialog, so its intent is taken from
        // the record of started activities.
        val mail = TestSupport.nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The English locale keeps a dot as the decimal separator, six places each, whatever the
        // default locale is.
        val location = String.format(Locale.ENGLISH, "%.6f, %.6f", stop.coordinate.latitude, stop.coordinate.longitude)
        // The mail body carries the favourite's saved name, not the stop's own name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Stop ID: tube-waterloo\nStop Name: My tube\nLocation: $location\nApp name: "))
    }

    @Test
    fun unknownStopShowsTheAppsOwnErrorText() {
        // A stop with an id the backend does not know and no transitMode opens the bus board; its
        // load must end in the error frame with the app's network error text while the board frame
        // stays hidden.
        val board = BoardSupport.board(BoardSupport.stopJson("""{"id":"nope","name":"Nowhere","coordinate":{"latitude":51.5,"longitude":-0.1}}"""))
        assertEquals(BusDepartureBoardScreen::class.java, board.javaClass)
        TestSupport.waitFor("the error") { board.findViewById<View>(R.id.frameError).visibility == View.VISIBLE }
        assertEquals(l10n.text("[network_error]"), board.findViewById<TextView>(R.id.lblError).text.toString())
        assertEquals(View.GONE, board.findViewById<View>(R.id.frameBoard).visibility)
    }
}

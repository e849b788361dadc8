/*
 * Checks the train departure board against the backend server's data and against rows built from
 * hand-written Departure JSON. The shown helpers reduce a row to the texts of chosen labels, with
 * null for any label that is not visible, so visibility and text are compared in one list. The
 * first test switches the bottom tabs and compares each row with the board's departures or
 * arrivals list. The second feeds single departures to TrainDepartureBoardScreen.TableAdapter and
 * checks status texts, messages and colours.
 */
package com.soldeza.totaltransit

import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.Backend
import backend.Stop
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.screens.TrainDepartureBoardScreen
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.ui.UIUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Job 6: the train departure board (departures and arrivals tabs, status texts, platform, calling points). */
@RunWith(AppTestRunner::class)
class BoardTrainTest {
    /**
     * A label that is not VISIBLE yields null, so a hidden label and a visible empty one ("") stay
     * distinguishable.
     */
    private fun shown(row: View, id: Int) = row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
    private fun shown(rows: List<View>) = rows.map { row -> listOf(R.id.lblDestination, R.id.lblStatus, R.id.lblPlatform, R.id.lblCallingAt).map { shown(row, it) } }

    @Test
    fun trainBoardShowsDeparturesAndArrivalsWithStatusPlatformAndCallingPoints() {
        val board = BoardSupport.board(BoardSupport.stop("london bridge", "rail-london-bridge")) as TrainDepartureBoardScreen
        val departures = shown(BoardSupport.rows(board))
        // The lists are read through lambdas so each check sees whatever list the board holds
        // after the tab has loaded.
        for ((tab, list) in listOf(R.id.tab_departures to { board.departures }, R.id.tab_arrivals to { board.arrivals })) {
            board.findViewById<BottomNavigationView>(R.id.bottomTabView).selectedItemId = tab
            // On the arrivals tab the wait also needs the rows to differ from the departures rows
            // captured earlier, so it does not pass on rows left over from the first tab.
            TestSupport.waitFor("tab $tab") { list().isNotEmpty() && (tab == R.id.tab_departures || shown(BoardSupport.rows(board)) != departures) }
            shown(BoardSupport.rows(board)).forEachIndexed { i, row ->
                val departure = list()[i]
                // Every service at this stop is expected on time with its platform shown, and
                // calling points are joined with a comma and a space in list order.
                assertEquals(listOf(departure.destination, "On time", "Platform " + departure.platformName,
                    departure.callingPoints.joinToString(", ") { it.name }), row)
            }
        }

        // a stop with no services: the no-departures text on both tabs, not endless loading
        val quiet = Stop("rail-quiet", "Quiet Halt", null, null, null, "train", null, doubleArrayOf(51.5, -0.1), null)
        // Backend.data.stops is changed in place; the finally block takes the added stop out again
        // so later tests see the original data.
        val stops = Backend.data.stops as MutableList<Stop>
        stops += quiet
        try {
            // The JSON sets transitMode to train so the train board opens for the added stop.
            val empty = BoardSupport.board(BoardSupport.stopJson("""{"id":"rail-quiet","name":"Quiet Halt","transitMode":"train"}"""))
            for (tab in listOf(R.id.tab_departures, R.id.tab_arrivals)) {
                empty.findViewById<BottomNavigationView>(R.id.bottomTabView).selectedItemId = tab
                TestSupport.waitFor("no departures on $tab") { empty.findViewById<View>(R.id.frameError).visibility == View.VISIBLE }
                assertEquals(l10n.text("[no_upcoming_departures]"), empty.findViewById<TextView>(R.id.lblError).text.toString())
            }
        } finally {
            stops -= quiet
        }
    }

    @Test
    fun rowStatusTextsFollowTheDepartureStatus() {
        TestSupport.appReady()
        // The payload is enough to create the screen, which then only serves as the context for
        // the adapters built below.
        val board = TestSupport.start(TrainDepartureBoardScreen::class.java, Intent().putExtra("payload", """{"id":"rail-london-bridge","name":"London Bridge"}"""))
        // Each row comes from a one-item TableAdapter in departures mode over a departure parsed
        // from a fixed base plus the extra fields, so only the fields under test vary.
        fun row(json: String) = TrainDepartureBoardScreen.TableAdapter(board, listOf(Gson().fromJson(
            """{"id":"a","routeName":"SE","scheduledFor":{"displayTime":"10:30"},$json}""", Departure::class.java)), "departures", null).getView(0, null, null)
        val color = { row: View, id: Int -> row.findViewById<TextView>(id).currentTextColor }

        // A delayed departure with an expected time shows that time after the status word and in
        // lblTime, and hides the calling points when none are given.
        val late = row(""""status":"DELAYED","expectedAt":{"displayTime":"10:42"},"platformName":"4","platformConfirmed":true""")
        assertEquals(listOf("Delayed 10:42", "10:42", "Platform 4", null), listOf(R.id.lblStatus, R.id.lblTime, R.id.lblPlatform, R.id.lblCallingAt).map { shown(late, it) })
        assertEquals(UIUtils.getColorFromID(R.color.statusAmber), color(late, R.id.lblStatus))
        assertEquals(UIUtils.getColorFromID(R.color.primaryText), color(late, R.id.lblPlatform))
        // A platform that is not confirmed is drawn in another colour than a confirmed one.
        assertNotEquals(color(late, R.id.lblPlatform), color(row(""""platformName":"4""""), R.id.lblPlatform))
        assertEquals(l10n.text("[delayed]"), shown(row(""""status":"DELAYED""""), R.id.lblStatus))
        // A status alone maps to its localised word, while SCHEDULED leaves the status label
        // visible but empty.
        assertEquals("", shown(row(""""status":"SCHEDULED""""), R.id.lblStatus))

        // With a cancelled status, the message label shows CANCELLED in red, the status label is
        // hidden, and the announcement text itself is not shown.
        val cancelled = row(""""status":"CANCELLED","announcementMessage":"Cancelled: signal failure"""")
        assertEquals(listOf(null, "CANCELLED"), listOf(shown(cancelled, R.id.lblStatus), shown(cancelled, R.id.lblMessage)))
        assertEquals(UIUtils.getColorFromID(R.color.statusRed), color(cancelled, R.id.lblMessage))
        assertEquals(l10n.text("[cancelled]"), shown(row(""""status":"CANCELLED""""), R.id.lblStatus))
        // For a status other than cancelled, the announcement replaces the status text and the
        // message label stays hidden.
        val short = row(""""status":"ON_TIME","announcementMessage":"Short note"""")
        assertEquals(listOf("Short note", null), listOf(shown(short, R.id.lblStatus), shown(short, R.id.lblMessage)))
    }
}

/*
 * Exercises the Plan trip tab end to end under Robolectric. Ends are chosen by driving a real
 * SearchScreen, each plan request is read back from the DEBUG log as a URI, and results are
 * checked in the ListView and the labels. The top-level helpers open MainScreen on a tab and
 * complete a search round trip; MainScreen is paused while SearchScreen runs and resumed after a
 * row is tapped. The sent helper ties a user action to the plan request it produced and waits
 * until that answer is on screen, so every assertion reads the table after loading has ended.
 */
package com.soldeza.totaltransit

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.bugsnag.android.Bugsnag
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.soldeza.totaltransit.TestSupport.texts
import com.soldeza.totaltransit.TestSupport.waitFor
import com.soldeza.totaltransit.models.Trip
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.screens.MainScreen_PlanTrip
import com.soldeza.totaltransit.screens.SearchScreen
import com.soldeza.totaltransit.screens.TripItineraryScreen
import com.soldeza.totaltransit.static_.RecentTripsHelper
import com.soldeza.totaltransit.static_.TripOptionsHelper
import com.soldeza.totaltransit.static_.l10n
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch

/** appReady, then this test's own Prefs (until AppDelegate's thread sets them, Prefs holds the last test's) and Bugsnag. */
/** MainScreen on [tab], once Home's first stops came (drawn on a replaced Home they throw). */
internal fun mainScreenOn(tab: Int): ActivityController<MainScreen> {
    // Builds and sets up the activity, then holds off switching tabs until Home's nearbyStops
    // request has been logged.
    val main = Robolectric.buildActivity(MainScreen::class.java).setup()
    var turns = 0
    // The counter keeps the wait going for at least five more polls after the log entry, giving
    // Home time to draw those stops before it is replaced.
    waitFor("Home's first stops") { ShadowLog.getLogsForTag("DEBUG").any { "/nearbyStops" in it.msg } && ++turns > 5 }
    main.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
    return main
}

/** In the SearchScreen that MainScreen's tab asked for: types [query] and taps the result [title]; back on MainScreen. */
internal fun searchScreenChooses(main: ActivityController<MainScreen>, query: String, title: String) {
    // MainScreen is paused while SearchScreen, built from the intent the tab just started, takes
    // over.
    main.pause()
    val search = TestSupport.start(SearchScreen::class.java, TestSupport.nextStarted()!!)
    search.findViewById<EditText>(R.id.txtSearch).setText(query)
    val rows = search.findViewById<ViewGroup>(R.id.vwResults)
    // Results arrive asynchronously, so the wait polls the rows until one holds the title; the
    // click below then taps the first such row.
    waitFor(title) { (0 until rows.childCount).any { texts(rows.getChildAt(it)).contains(title) } }
    (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains(title) }.performClick()
    // MainScreen is resumed only after the row is clicked, matching a return from SearchScreen.
    main.resume()
}

/** Job 7: Plan trip (ends chosen in SearchScreen, times, options, trips listed, recent trips, clear). */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h2000dp")
class PlanTripTest {
    /**
     * Rebuilt before each test by open. The getters below read through it, so they always see the
     * current activity and fragment.
     */
    private lateinit var main: ActivityController<MainScreen>
    private val screen get() = main.get()
    /**
     * The cast only holds while the Plan trip tab is showing.
     */
    private val plan get() = screen.supportFragmentManager.findFragmentById(R.id.frameContent) as MainScreen_PlanTrip
    private val table get() = screen.findViewById<ListView>(R.id.tblView)

    @Before
    fun open() {
        TestSupport.appReady()
        main = mainScreenOn(R.id.tab_plantrip)
    }

    /**
     * Parses each DEBUG log message as a URI and keeps those whose path ends in /plan, giving
     * every plan request sent so far, in order.
     */
    private fun plans() = ShadowLog.getLogsForTag("DEBUG").map { Uri.parse(it.msg) }.filter { it.path!!.endsWith("/plan") }

    /** Runs a user action and returns the plan request it sent, once its answer is shown. */
    private fun sent(action: () -> Unit): Uri {
        // Counting first separates the request this action causes from earlier ones. The wait also
        // needs the loading frame hidden, so the URI returned is the latest request once its
        // answer is shown.
        val before = plans().size
        action()
        waitFor("the plan answer") { plans().size > before && !screen.findViewById<View>(R.id.frameLoading).isShown }
        return plans().last()
    }

    private fun choose(button: Int, query: String, title: String) {
        screen.findViewById<View>(button).performClick()
        searchScreenChooses(main, query, title)
    }

    private fun rows() = (0 until table.childCount).map { texts(table.getChildAt(it)) }
    private fun label(id: Int) = screen.findViewById<TextView>(id).text.toString()
    /**
     * Reads an ISO date-time query parameter as epoch milliseconds.
     */
    private fun time(uri: Uri, key: String) = DateTime.parse(uri.getQueryParameter(key)).millis
    /**
     * Query keys of the trip options, in the order the option assertions list their expected
     * values.
     */
    private val options = listOf("allow_bus", "allow_train", "allow_metro", "allow_ferry", "routing_mode")

    @Test
    fun plansBetweenTwoSearchedPlacesOpensATripAndKeepsItAsRecent() {
        choose(R.id.btnStart, "buckingham", "Buckingham Palace")
        // sent wraps the finish choice, so the request it returns is the one made once both ends
        // are set.
        sent { choose(R.id.btnFinish, "paul", "St Paul's Cathedral") }
        // Row 0 is the search_results header, so trips are read from adapter positions 1 onwards.
        val trips = (1 until table.adapter.count).map { (table.adapter.getItem(it) as MainScreen_PlanTrip.TableItem).trip!! }
        assertEquals(l10n.text("[search_results]"), rows()[0].single())
        val trip = trips[0]
        // The first trip row opens with the walking leg and its minutes, a separator, then route
        // 11.
        assertEquals(listOf("Walk", trip.legs[0].duration.minutes.toString(), "›", "11"), rows()[1].take(4))
        assertTrue(rows()[1].containsAll(listOf(trip.duration.minutes.toString(), "£1.75", trip.start.time.displayTime,
            "Buckingham Palace", trip.finish.time.displayTime, "St Paul's Cathedral")))
        // The h2000dp qualifier makes the screen tall enough for every row to be laid out, so
        // childCount equals one header plus one row per trip.
        assertEquals(trips.size + 1, table.childCount)

        // Tapping the trip starts TripItineraryScreen with the trip as JSON in payload, and
        // records it as the only recent trip.
        table.getChildAt(1).performClick()
        val opened = TestSupport.nextStarted()!!
        assertEquals(TripItineraryScreen::class.java.name, opened.component!!.className)
        assertEquals(trip.id, Gson().fromJson(opened.getStringExtra("payload"), Trip::class.java).id)
        assertEquals(listOf(trip.id), RecentTripsHelper.get().map { it.id })

        // Clearing resets the finish label and replaces the results with the recent_trips header
        // and one entry naming both ends, without times.
        shadowOf(screen).clickMenuItem(R.id.menuaction_clear)
        assertEquals(l10n.text("[set_destination]"), label(R.id.lblFinish))
        waitFor("recent trips") { rows().firstOrNull() == listOf(l10n.text("[recent_trips]")) }
        assertEquals(2, rows().size)
        assertTrue(rows()[1].contains("Buckingham Palace  →  St Paul's Cathedral") && !rows()[1].contains(trip.start.time.displayTime))

        // trips that come once the user has left for Home are dropped (not taken for a failure), and
        // asked for again on return
        choose(R.id.btnStart, "buckingham", "Buckingham Palace")
        // The latch holds the plan answer until the user has switched to Home, so the trips arrive
        // after the tab was left.
        val gate = CountDownLatch(1)
        val before = plans().size
        var turns = 0
        // Every request is still answered by backend(uri); only plan requests block on the latch
        // first.
        answering({ uri -> if ("/plan?" in uri) gate.await(); backend(uri) }) {
            choose(R.id.btnFinish, "paul", "St Paul's Cathedral")
            screen.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.tab_home
            gate.countDown()
            // Waits until the held request is logged and ten more polls pass, giving the late
            // answer time to be handled while Home is shown.
            waitFor("the trips") { plans().size > before && ++turns > 10 }
        }
        // Returning to the tab sends a fresh plan request, which sent waits on.
        sent { screen.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.tab_plantrip }
        // Seventy more polls check that no late failure replaces the results once they are shown.
        waitFor("over a second") { ++turns > 70 }
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.frameTable, R.id.frameError).map { screen.findViewById<View>(it).visibility })
        assertEquals(l10n.text("[search_results]"), rows()[0].single())
    }

    @Test
    fun swapShiftsOfFifteenMinutesAndThePickerSendTheirTimesAndEnds() {
        choose(R.id.btnStart, "buckingham", "Buckingham Palace")
        sent { choose(R.id.btnFinish, "paul", "St Paul's Cathedral") }
        // The time of the first plan; every shift below is measured from it.
        val now = plan.tripDate.time

        // 900000 ms is 15 minutes, so rewind moves depart_after one step earlier.
        assertEquals(now - 900000, time(sent { screen.findViewById<View>(R.id.btnRewind).performClick() }, "depart_after"))
        assertTrue(label(R.id.lblDateTime).endsWith(l10n.Dates.format(plan.tripDate, "time")))
        // The first forward click only returns to now; the second lands 15 minutes after it.
        sent { screen.findViewById<View>(R.id.btnFastForward).performClick() }
        assertEquals(now + 900000, time(sent { screen.findViewById<View>(R.id.btnFastForward).performClick() }, "depart_after"))

        // Swap exchanges start_name and finish_name in the next request and swaps the labels.
        val swapped = sent { screen.findViewById<View>(R.id.btnSwap).performClick() }
        assertEquals(listOf("St Paul's Cathedral", "Buckingham Palace"), listOf(swapped.getQueryParameter("start_name"), swapped.getQueryParameter("finish_name")))
        assertEquals("St Paul's Cathedral", label(R.id.lblStart))

        screen.findViewById<View>(R.id.btnDateTime).performClick()
        // Choosing Arrive keeps the last time, now plus 15 minutes, but sends it as arrive_before,
        // with depart_after sent as the text "null".
        val arrive = sent {
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnArrive).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOK).performClick()
        }
        assertEquals(now + 900000, time(arrive, "arrive_before"))
        assertEquals("null", arrive.getQueryParameter("depart_after"))
        assertTrue(label(R.id.lblDateTime).startsWith("Arrive"))

        screen.findViewById<View>(R.id.btnDateTime).performClick()
        // Now resets the time to at least the first plan's time and labels it leave_now.
        val leaveNow = sent {
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnNow).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOK).performClick()
        }
        assertTrue(time(leaveNow, "depart_after") >= now)
        assertEquals(l10n.text("[leave_now]"), label(R.id.lblDateTime))

        // now, then the next day, is no longer now
        screen.findViewById<View>(R.id.btnDateTime).performClick()
        sent { listOf(R.id.btnNow, R.id.btnNext, R.id.btnOK).forEach { ShadowDialog.getLatestDialog().findViewById<View>(it).performClick() } }
        // The label embeds the time of day formatted from tripDate.
        assertEquals(l10n.text("[leave_tomorrow_at_x]", l10n.Dates.format(plan.tripDate, "time")), label(R.id.lblDateTime))
    }

    @Test
    fun tripOptionsAreSentAndAPlaceFarFromRoutesGetsTheNoTripsText() {
        choose(R.id.btnStart, "buckingham", "Buckingham Palace")
        // Hampstead Heath yields no trips and the no_trips text. The request still carries the
        // defaults: all four modes on and fastest routing.
        sent { choose(R.id.btnFinish, "hampstead", "Hampstead Heath") }
        assertEquals(l10n.text("[no_trips]"), label(R.id.lblError))
        val defaults = plans().last()
        assertEquals(listOf("1", "1", "1", "1", "fastest"), options.map { defaults.getQueryParameter(it) })

        screen.findViewById<View>(R.id.btnTripOptions).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.findViewById<Switch>(R.id.switchBus).isChecked)
        // Turning bus off and choosing minimal walking are both sent by one save, and the stored
        // travel modes drop bus.
        sheet.findViewById<View>(R.id.btnBus).performClick()
        sheet.findViewById<View>(R.id.btnMinimizeWalking).performClick()
        val saved = sent { sheet.findViewById<View>(R.id.btnSave).performClick() }
        assertEquals(listOf("0", "1", "1", "1", "less_walking"), options.map { saved.getQueryParameter(it) })
        assertEquals(listOf("train", "metro", "ferry"), TripOptionsHelper.getTravelModes())
    }
}

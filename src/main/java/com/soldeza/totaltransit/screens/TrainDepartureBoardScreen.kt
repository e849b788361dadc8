/*
 * Shows a stop's train departures and arrivals in one list, switched by a bottom tab bar, with
 * pull-to-refresh, a 30-second polling timer while the screen is in front, a favourites menu, and
 * service alerts above the list. requestDepartures sends two HttpRequest.departures calls; each
 * callback stores its list in departures or arrivals and redraws only when its tab is the one on
 * show. updateDepartureBoard picks the list for currentScreen, applies the search filter, and
 * either creates a TableAdapter or refills the existing one. onCreate must parse stop from the
 * launching intent before onResume, the menu or any request reads it.
 */
package com.soldeza.totaltransit.screens

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.models.ServiceAlert
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.static_.Feedback
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.Rating
import com.soldeza.totaltransit.static_.SavedStopsHelper
import com.soldeza.totaltransit.static_.Utils
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.static_.setOnClick
import com.soldeza.totaltransit.ui.AdBannerView
import com.soldeza.totaltransit.ui.BaseActivity
import com.soldeza.totaltransit.ui.TransitIcon
import com.soldeza.totaltransit.ui.UIUtils
import com.soldeza.totaltransit.views.ServiceAlertTableRowView
import org.joda.time.DateTime
import java.util.Locale
import java.util.Timer
import org.jetbrains.anko.alert

class TrainDepartureBoardScreen : BaseActivity() {
    /**
     * Search text matched against destinations and calling points; each candidate is lowercased
     * before the contains check, so this must already be lowercase to match.
     */
    private var currentQuery: String? = null
    lateinit var stop: StopPoint
    /**
     * Starts one day in the past so the first onResume finds the data older than 60 seconds and
     * loads with the loading view shown.
     */
    var lastRequestTime: DateTime = DateTime().minusDays(1)
    /**
     * Either "departures" or "arrivals"; compared as a string by the response callbacks,
     * updateDepartureBoard and the tab listener.
     */
    private var currentScreen = "departures" // departures, arrivals
    /**
     * Polling timer owned between onResume and onPause; null while the screen is paused.
     */
    var timer: Timer? = null

    /**
     * Shared by both responses, so it holds whichever response's alerts arrived last.
     */
    var alerts = listOf<ServiceAlert>()
    /**
     * Both lists stay uninitialised until their first response; updateDepartureBoard checks
     * isInitialized rather than reading them blindly.
     */
    lateinit var departures: List<Departure>
    lateinit var arrivals: List<Departure>

    /**
     * Row adapter for the board; refill swaps in a new list and query so the ListView keeps a
     * single adapter across refreshes and tab switches.
     */
    class TableAdapter(
        private val activity: TrainDepartureBoardScreen,
        private var items: List<Departure>,
        private val tableType: String,
        private var query: String?
    ) : BaseAdapter() {
        override fun getCount(): Int {
            return items.count()
        }

        override fun getItem(pos: Int): Any {
            return items[pos]
        }

        // Rows have no stable identity, so the position serves as the id.
        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val departure = items[position]
            // Shows the expected time when the feed gives one, otherwise the scheduled time.
            val time = departure.expectedAt ?: departure.scheduledFor
            var status: String?
            var statusColor = R.color.statusGreen

            // Status
            status = when (departure.status) {
                "ON_TIME" -> l10n.text("[on_time]")
                "DELAYED" -> {
                    statusColor = R.color.statusAmber
                    l10n.text("[delayed]")
                }
                else -> null
            }

            // A delay with a known expected time gets that time appended, for example "Delayed"
            // plus the formatted expectedAt.
            if (departure.status == "DELAYED" && departure.expectedAt != null) {
                statusColor = R.color.statusAmber
                status = l10n.text("[delayed]")+" "+departure.expectedAt!!.formatted()
            }

            // Custom messages
            if (departure.status == "CANCELLED") {
                statusColor = R.color.statusRed
                status = l10n.text("[cancelled]")
            }

            // Build the row
            val vw = activity.layoutInflater.inflate(R.layout.tablerow_train_departure, null)
            val vwRouteNameBackground = vw.findViewById<LinearLayout>(R.id.vwRouteNameBackground)
            val lblRouteName = vw.findViewById<TextView>(R.id.lblRouteName)
            val vwStatus = vw.findViewById<LinearLayout>(R.id.vwStatus)
            val lblTime = vw.findViewById<TextView>(R.id.lblTime)
            val lblDestination = vw.findViewById<TextView>(R.id.lblDestination)
            val lblStatus = vw.findViewById<TextView>(R.id.lblStatus)
            val lblPlatform = vw.findViewById<TextView>(R.id.lblPlatform)
            val lblMessage = vw.findViewById<TextView>(R.id.lblMessage)
            val lblCallingAt = vw.findViewById<TextView>(R.id.lblCallingAt)

            // Hidden by default and shown only when the departure has calling points.
            lblCallingAt.visibility = View.GONE

            lblRouteName.text = departure.routeName
            lblTime.text = time.formattedWithScale()
            lblDestination.text = departure.destination
            lblStatus.text = status
            lblStatus.setTextColor(UIUtils.getColorFromID(statusColor))
            // Left blank unless the feed names a platform.
            lblPlatform.text = ""

            vwRouteNameBackground.setBackgroundColor(departure.uiColor())
            lblRouteName.setTextColor(departure.uiTextColor())

            // Highlight status colors
            vwStatus.setBackgroundColor(UIUtils.getColorFromID(statusColor))
            lblStatus.setTextColor(UIUtils.getColorFromID(statusColor))

            // Platform confirmed
            if (departure.platformName != null) {
                lblPlatform.text = l10n.text("[platform_x]", departure.platformName)
                // A confirmed platform uses the primary text colour; an unconfirmed one keeps the
                // colour set in the row layout.
                if (departure.platformConfirmed) {
                    lblPlatform.setTextColor(UIUtils.getColorFromID(R.color.primaryText))
                }
            }

            // Calling Points
            if (departure.callingPoints.isNotEmpty()) {
                val points = mutableListOf<String>()

                for (point in departure.callingPoints) {
                    points.add(point.name)
                }

                // For example, calling points A, B and C display as "A, B, C".
                lblCallingAt.text = points.joinToString(", ")

                // Calling points matching the query
                if (query != null) {
                    points.filter {
                        it.lowercase(Locale.getDefault()).contains(query!!)
                    }.forEach { }
                }

                lblCallingAt.visibility = View.VISIBLE
            }

            // Long announcements hide the status label and show the status in the message label
            if (departure.announcementMessage != null) {
                lblStatus.text = departure.announcementMessage
                if (departure.announcementMessage!!.length > 16) {
                    lblStatus.visibility = View.GONE
                    lblMessage.text = departure.status
                    lblMessage.setTextColor(UIUtils.getColorFromID(statusColor))
                    lblMessage.visibility = View.VISIBLE
                }
            }

            // Tapping a row opens live tracking for that departure.
            vw.setOnClick {
                activity.showLiveTracking(departure)
            }

            return vw
        }

        @SuppressLint("NotifyDataSetChanged")
        fun refill(newItems: List<Departure>, query: String?) {
            items = newItems
            this.query = query

            this.notifyDataSetChanged()
        }
    }

    /**
     * Turns off the bottom bar's shifting animation by writing the private "mShiftingMode" field
     * through reflection. When that field does not exist, NoSuchFieldException is swallowed and
     * the per-item loop inside the try is skipped, so the bar keeps its default behaviour.
     */
    @SuppressLint("RestrictedApi")
    private fun disableShiftMode(view: BottomNavigationView) {
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
            shiftingMode.isAccessible = true
            shiftingMode.setBoolean(menuView, false)
            shiftingMode.isAccessible = false
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                item.setShifting(false)
                // Re-applies each item's checked state after setShifting so the selected tab stays
                // highlighted.
                item.setChecked(item.itemData!!.isChecked)
            }
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Refreshes both tabs at once. The timestamp is set first so onResume's staleness check counts
     * a request still in flight.
     */
    private fun requestDepartures(showLoading: Boolean) {
        lastRequestTime = DateTime()

        runOnUiThread {
            findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
            findViewById<ListView>(R.id.tblView).visibility = View.VISIBLE
            // The table is shown again before any reply; passing true then swaps it for the
            // loading view.
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE

            if (showLoading) {
                this.showLoading()
            }
        }

        // The final flag tells the two requests apart: false fills departures and true fills
        // arrivals. A reply for the hidden tab is only stored and appears when that tab is
        // selected.
        HttpRequest.departures(stop, { response ->
            departures = response.getAllDepartures()
            alerts = response.alerts

            if (currentScreen == "departures") {
                updateDepartureBoard(true)
            }
        }, { error ->
            if (currentScreen == "departures") {
                showError(error)
            }
        }, false)

        HttpRequest.departures(stop, { response ->
            arrivals = response.getAllDepartures()
            alerts = response.alerts

            if (currentScreen == "arrivals") {
                updateDepartureBoard(true)
            }
        }, { error ->
            if (currentScreen == "arrivals") {
                showError(error)
            }
        }, true)
    }

    /**
     * Also stops the pull-to-refresh spinner, so a failed swipe refresh does not spin forever.
     */
    private fun showError(msg: String) {
        runOnUiThread {
            findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = false
            findViewById<FrameLayout>(R.id.frameError).visibility = View.VISIBLE
            findViewById<ListView>(R.id.tblView).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            findViewById<TextView>(R.id.lblError).text = msg
        }
    }

    /**
     * Leaves the refresh spinner as it is; only the error, table and loading frames change.
     */
    private fun showLoading() {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
            findViewById<ListView>(R.id.tblView).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.VISIBLE
        }
    }

    private fun updateDepartureBoard(fadeIn: Boolean) {
        // A tab whose list has not loaded yet shows the loading view instead of an empty table.
        if (currentScreen == "departures" && !this::departures.isInitialized) {
            return showLoading()
        } else if (currentScreen == "arrivals" && !this::arrivals.isInitialized) {
            return showLoading()
        }

        // Show departures
        var items = emptyList<Departure>()

        if (currentScreen == "departures") {
            items = departures
        }

        if (currentScreen == "arrivals") {
            items = arrivals
        }

        // Handle search query
        val filteredDepartures = mutableListOf<Departure>()
        // With no query, every departure is skipped here, filteredDepartures stays empty, and the
        // full list is shown. Departures without a destination are never matched.
        items.forEach {
            if (currentQuery == null || it.destination == null) {
                return@forEach
            }

            // Match destination
            if (it.destination!!.lowercase(Locale.getDefault()).contains(currentQuery!!)) {
                filteredDepartures.add(it)
                return@forEach
            }

            // Only departures whose destination did not match reach the calling-point check.
            if (it.callingPoints.isEmpty()) {
                return@forEach
            }

            // Match calling points
            for (callingAt in it.callingPoints) {
                if (callingAt.name.lowercase(Locale.getDefault()).contains(currentQuery!!)) {
                    filteredDepartures.add(it)
                }
            }
        }

        // A query that matches nothing leaves the whole unfiltered list on screen instead of an
        // empty board.
        if (filteredDepartures.size > 0) {
            items = filteredDepartures
        }

        // Display message with no departures
        if (items.isEmpty()) {
            return showError(l10n.text("[no_upcoming_departures]"))
        }

        runOnUiThread {
            // Hide the refresh library
            findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = false

            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            findViewById<ListView>(R.id.tblView).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE

            // The adapter is created on the first successful load and refilled afterwards, so it
            // survives tab switches and polling.
            if (findViewById<ListView>(R.id.tblView).adapter == null) {
                findViewById<ListView>(R.id.tblView).adapter = TableAdapter(this, items, "departures", currentQuery)
            } else {
                val adapter = findViewById<ListView>(R.id.tblView).adapter as TableAdapter
                adapter.refill(items, currentQuery)
            }

            // Tapping the alerts row opens the alerts screen for this stop, passing the stop id as
            // "stopID".
            findViewById<ServiceAlertTableRowView>(R.id.serviceAlertView).refresh(alerts) {
                val intent = Intent(this, ServiceAlertsScreen::class.java)
                intent.putExtra("stopID", stop.id)
                startActivity(intent)
            }
        }
    }

    /**
     * Makes Android call onCreateOptionsMenu again, which swaps the add and remove favourite menus
     * after the saved state changes.
     */
    fun updateMenu() {
        invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied after super.onCreate but before setContentView, so the layout inflates with the
        // departures theme.
        setTheme(R.style.departures)
        UIUtils.setScreenStatusBar(this, R.color.departuresDark)
        setContentView(R.layout.activity_train_departure_board)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // The stop arrives as JSON in the "payload" extra. No request is sent here; the first load
        // comes from onResume.
        stop = Gson().fromJson(intent.getStringExtra("payload"), StopPoint::class.java)
        supportActionBar!!.title = ""

        val imageIcon = findViewById<ImageView>(R.id.transit_icon)
        val labelStopName = findViewById<TextView>(R.id.lblStopName)

        imageIcon.setImageResource(TransitIcon.circular(stop.transitMode, stop.icon))
        labelStopName.text = stop.name

        // Configure Pull to Refresh
        findViewById<SwipeRefreshLayout>(R.id.refresher).setColorSchemeColors(UIUtils.getColorFromID(R.color.departuresPrimary), UIUtils.getColorFromID(R.color.departuresDark))
        // A pull refresh reloads without the loading view, since the spinner already shows
        // progress.
        findViewById<SwipeRefreshLayout>(R.id.refresher).setOnRefreshListener {
            requestDepartures(false)
        }

        // Configure Bottom Bar
        val navigation = findViewById<BottomNavigationView>(R.id.bottomTabView)
        // Runs before the listener is set, once the layout has inflated the bottom bar.
        disableShiftMode(navigation)

        findViewById<BottomNavigationView>(R.id.bottomTabView).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        findViewById<AdBannerView>(R.id.adView).showAdvert()

        Rating.showPrompt(this, findViewById<CoordinatorLayout>(R.id.containerView))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Picks the menu holding the add-favourite or the remove-favourite action, depending on
        // whether the stop is saved.
        if (SavedStopsHelper.exists(stop.id) == false) {
            menuInflater.inflate(R.menu.menu_departureboard_addfav, menu)
        } else {
            menuInflater.inflate(R.menu.menu_departureboard_removefav, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuaction_remove_favourite -> {
                // Removing a favourite asks for confirmation first, and the menu is rebuilt only
                // after the user agrees.
                alert(l10n.text("[dialog_remove_stop_description]"), l10n.text("[dialog_remove_stop_header]")) {
                    positiveButton(android.R.string.yes) {
                        SavedStopsHelper.remove(stop.id) {}
                        updateMenu()
                    }
                }.show()
            }
            R.id.menuaction_reportissue -> {
                Feedback.stop(this, stop)
            }
            R.id.menuaction_timetable -> {
                displayScreen(TimetableScreen::class.java, stop)
            }
            // The menu is rebuilt in the completion callback, after the helper has added the stop.
            R.id.menuaction_add_favourite -> SavedStopsHelper.add(stop, {
                updateMenu()
            }, this)
            else -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        findViewById<AdBannerView>(R.id.adView).pause()

        // Stop refreshing
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    override fun onResume() {
        super.onResume()

        findViewById<AdBannerView>(R.id.adView).resume()

        // Re-request data if the last request is stale
        if (lastRequestTime < DateTime().minusSeconds(60)) {
            requestDepartures(true)
        }

        // Polls every 30,000 ms without the loading view, so refreshes replace the rows in place.
        timer = Utils.setInterval({
            requestDepartures(false)
        }, 30*1000)
    }

    /**
     * Switching tabs redraws from the stored list without a new request. A tab whose data has not
     * arrived shows the loading view until its callback fires.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.tab_departures -> {
                currentScreen = "departures"
                updateDepartureBoard(true)
            }
            R.id.tab_arrivals -> {
                currentScreen = "arrivals"
                updateDepartureBoard(true)
            }
        }
        // Returning true marks the tapped item as selected in the bar.
        true
    }

    /**
     * Sends the stop and the tapped departure to the live tracking screen as JSON strings under
     * "stop" and "departure".
     */
    fun showLiveTracking(departure: Departure) {
        val intent = Intent(this, LiveTrackingScreen::class.java)
        intent.putExtra("stop", Gson().toJson(stop))
        intent.putExtra("departure", Gson().toJson(departure))

        startActivity(intent)
    }
}

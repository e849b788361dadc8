/*
 * Shows the upcoming departures for one stop, which arrives as JSON in the "payload" extra, and
 * keeps them fresh while the screen is visible. onResume fetches at once when the last request is
 * more than a minute old, and starts a repeating refresh that onPause cancels. Pull-to-refresh
 * also calls requestDepartures. Each HttpRequest result is stored in departureBoard and drawn on
 * the UI thread, which switches between the loading, board and error frames and fills the list
 * through the nested DepartureBoardAdapter. The options menu shows whether the stop is saved,
 * updateMenu rebuilds it after adding or removing, and tapping a row opens live tracking for that
 * departure.
 */
package com.soldeza.totaltransit.screens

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

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson

import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.models.DepartureBoard
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.static_.Feedback
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.Rating
import com.soldeza.totaltransit.static_.SavedStopsHelper
import com.soldeza.totaltransit.static_.Utils
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.ui.AdBannerView
import com.soldeza.totaltransit.ui.BaseActivity
import com.soldeza.totaltransit.ui.TransitIcon
import com.soldeza.totaltransit.ui.UIUtils
import com.soldeza.totaltransit.views.ServiceAlertTableRowView

import org.jetbrains.anko.alert
import com.soldeza.totaltransit.static_.setOnClick

import org.joda.time.DateTime

import java.util.Timer

class BusDepartureBoardScreen: BaseActivity()
{

    /**
     * Parsed from the intent in onCreate; the menu, every request and every screen launched from
     * here read it, so it must be set before any of them runs.
     */
    lateinit var stop: StopPoint
    /**
     * Only assigned by a successful departures response, so updateDepartureBoard can only run
     * after one has arrived.
     */
    lateinit var departureBoard: DepartureBoard
    /**
     * Holds the repeating refresh started in onResume; onPause cancels and clears it, so refreshes
     * stop while the screen is hidden.
     */
    var timer: Timer? = null
    /**
     * Starts one day in the past so the first onResume always passes the 60-second staleness check
     * and shows the loading frame.
     */
    var lastRequestTime = DateTime().minusDays(1)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setTheme(R.style.departures)
        UIUtils.setScreenStatusBar(this, R.color.departuresDark)
        setContentView(R.layout.activity_bus_departure_board)
        val myToolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // The rest of the screen, including the icon and name set just below, assumes this parse
        // produced a usable stop.
        stop = Gson().fromJson(intent.getStringExtra("payload"), StopPoint::class.java)

        findViewById<ImageView>(R.id.transit_icon).setImageResource(TransitIcon.circular(stop.transitMode, stop.icon))
        findViewById<TextView>(R.id.lblStopName).text = stop.name

        findViewById<SwipeRefreshLayout>(R.id.refresher).setColorSchemeResources(R.color.departuresPrimary, R.color.departuresDark)
        // A manual pull refreshes without the loading overlay, since the swipe spinner already
        // shows progress; both the success and error paths stop that spinner.
        findViewById<SwipeRefreshLayout>(R.id.refresher).setOnRefreshListener { requestDepartures(false) }

        supportActionBar!!.title = ""

        findViewById<AdBannerView>(R.id.adView).showAdvert()

        val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.containerView)
        Rating.showPrompt(this, coordinatorLayout)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        // Runs again after invalidateOptionsMenu, so the inflated menu switches between the add
        // and remove items as the saved state changes.
        if (!SavedStopsHelper.exists(stop.id))
            menuInflater.inflate(R.menu.menu_departureboard_addfav, menu)
        else
            menuInflater.inflate(R.menu.menu_departureboard_removefav, menu)


        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId) {
            R.id.menuaction_add_favourite -> {
                // The add call receives updateMenu as its callback, so the menu is rebuilt once
                // the helper reports back.
                SavedStopsHelper.add(stop, { updateMenu() }, this)
            }

            R.id.menuaction_remove_favourite -> {
                alert(
                        l10n.text("[dialog_remove_stop_description]"),
                        l10n.text("[dialog_remove_stop_header]"),
                        {
                            // Removal only happens when the user confirms; the menu is rebuilt
                            // straight after the remove call is issued, so the add item appears
                            // again.
                            positiveButton(android.R.string.yes) {
                                SavedStopsHelper.remove(stop.id) { }
                                updateMenu()
                            }
                        }).show()
            }

            R.id.menuaction_reportissue -> {Feedback.stop(this, stop)}

            R.id.menuaction_timetable -> {this.displayScreen(TimetableScreen::class.java, stop)}

            else -> {finish()}
        }

        // The else branch above finishes the activity for any other item, including the toolbar up
        // arrow enabled in onCreate; the value from super is returned in every branch.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause()
    {
        super.onPause()
        findViewById<AdBannerView>(R.id.adView).pause()

        this.timer?.cancel()
        this.timer = null
    }

    override fun onResume()
    {
        super.onResume()

        findViewById<AdBannerView>(R.id.adView).resume()

        // Example: returning 45 seconds after the last request skips the immediate fetch and keeps
        // the board on screen; returning after 90 seconds fetches again with the loading overlay.
        if (this.lastRequestTime < DateTime().minusSeconds(60))
        {
            requestDepartures(true)
        }

        // The periodic refresh passes false, so the board stays visible during background updates;
        // each call also moves lastRequestTime forward.
        this.timer = Utils.setInterval({ requestDepartures(false) }, 30000)
    }

    private fun requestDepartures(showLoading: Boolean)
    {
        // Stamped when the request is sent, not when it returns, so a request that fails still
        // counts as recent for the resume check.
        this.lastRequestTime = DateTime()

        // View changes are posted with runOnUiThread, so the timer callback and the refresh
        // listener can both call this method. The error frame is hidden first, so a retry after a
        // failure shows the board again.
        runOnUiThread {
            findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameBoard).visibility = View.VISIBLE

            if (showLoading)
                findViewById<FrameLayout>(R.id.frameLoading).visibility = View.VISIBLE
        }

        // The success callback stores the board before redrawing; the failure callback passes its
        // message string straight to the error frame.
        HttpRequest.departures(
                stop,
                { this.departureBoard = it; updateDepartureBoard() },
                { showLoadingError(it) }
        )
    }

    /**
     * Used both for request failures and for an empty board; it stops the swipe spinner and hides
     * the loading and board frames, leaving only the message visible.
     */
    private fun showLoadingError(message: String)
    {
        runOnUiThread {
            findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = false
            findViewById<FrameLayout>(R.id.frameError).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.frameBoard).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            findViewById<TextView>(R.id.lblError).text = message
        }
    }

    private fun updateDepartureBoard()
    {
        runOnUiThread {
            findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = false
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameBoard).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE

            val allDepartures = departureBoard.getAllDepartures()
            // An empty departure list is shown as an error message rather than an empty table; in
            // that case the list and the alert row keep their previous contents.
            if (allDepartures.isEmpty())
            {
                showLoadingError(l10n.text("no_upcoming_departures"))
                return@runOnUiThread
            }

            // The adapter is created once and refilled on later updates, so the ListView keeps the
            // same adapter across refreshes.
            if (findViewById<ListView>(R.id.tblView).adapter == null)
                findViewById<ListView>(R.id.tblView).adapter = DepartureBoardAdapter(this, allDepartures)
            else
                (findViewById<ListView>(R.id.tblView).adapter as DepartureBoardAdapter).refill(allDepartures)

            val serviceAlertView = findViewById<ServiceAlertTableRowView>(R.id.serviceAlertView)
            // The alert row gets the board's alerts and a tap handler that opens the alerts
            // screen, passing only the stop id rather than the whole stop.
            serviceAlertView.refresh(departureBoard.alerts, {
                val screen = Intent(this, ServiceAlertsScreen::class.java)
                screen.putExtra("stopID", stop.id)
                startActivity(screen)
            })
        }
    }

    /**
     * Called from adapter rows; the stop and the tapped departure are serialized with Gson into
     * separate extras, the same way this screen receives its own stop.
     */
    fun showLiveTracking(departure: Departure)
    {
        val liveTrackingScreen = Intent(this, LiveTrackingScreen::class.java)
        liveTrackingScreen.putExtra("stop", Gson().toJson(stop))
        liveTrackingScreen.putExtra("departure", Gson().toJson(departure))
        startActivity(liveTrackingScreen)
    }

    /**
     * Makes the system run onCreateOptionsMenu again, which re-checks whether the stop is saved.
     */
    internal fun updateMenu() {
        invalidateOptionsMenu()
    }

    /* CUSTOM CLASSES */

    class DepartureBoardAdapter(private val activity: BusDepartureBoardScreen, private var items: List<Departure>): BaseAdapter()
    {
        /**
         * The item list is held by reference and replaced as a whole by refill; positions double
         * as ids, so an id does not follow a departure across refreshes.
         */
        override fun getCount() = this.items.size
        override fun getItem(position: Int): Any = this.items[position]
        override fun getItemId(position: Int) = position.toLong()

        /**
         * Builds a fresh row from the layout on every call and sets only the parts that apply, so
         * the real-time, alert and occupancy icons keep their layout defaults unless the departure
         * turns them on.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
        {
            val departure = this.items[position]

            val row = activity.layoutInflater.inflate(R.layout.tablerow_busmetro_departure, null)

            val lblLineName = row.findViewById<TextView>(R.id.lblLineName)
            val lblDestination = row.findViewById<TextView>(R.id.lblDestination)
            val lblTime = row.findViewById<TextView>(R.id.lblTime)
            val vwMinutes = row.findViewById<LinearLayout>(R.id.vwMinutes)
            val lblMin = row.findViewById<TextView>(R.id.lblMin)
            val lblMinText = row.findViewById<TextView>(R.id.lblMinText)
            val vwLineColor = row.findViewById<LinearLayout>(R.id.vwLineColor)
            val iconRealTime = row.findViewById<ImageView>(R.id.iconRealTime)
            val lblPlatform = row.findViewById<TextView>(R.id.lblPlatform)
            val iconAlert = row.findViewById<ImageView>(R.id.iconAlert)
            val iconOccupancy = row.findViewById<ImageView>(R.id.iconOccupancy)

            // The expected time is used when present; otherwise the scheduled time is shown.
            val time = departure.expectedAt ?: departure.scheduledFor

            lblLineName.text = departure.formattedRouteName()
            lblDestination.text = departure.destination
            lblMinText.text = l10n.text("[short_minute]")
            lblTime.text = time.formattedWithScale()

            // IF IT IS LESS THAN 60 MINUTES, SHOW THE MINUTE NOTATION INSTEAD (e.g. 3 min)
            if (time.minutes < 60)
            {
                vwMinutes.visibility = View.VISIBLE
                lblTime.visibility = View.GONE
                lblMin.text = time.minutes.toString()

                // Any value below one, including negatives, is shown as 0: for example -2 becomes
                // 0, while 45 stays 45. At 60 or more, the minute view is left alone and the
                // formatted clock time is shown instead.
                if (time.minutes < 1)
                    lblMin.text = "0"
            }

            // DATA THAT IS NOT ALWAYS AVAILABLE:
            if (departure.isRealTime)
                iconRealTime.visibility = View.VISIBLE


            val color = departure.uiColor()
            lblLineName.setTextColor(color)
            lblPlatform.setTextColor(color)

            vwLineColor.setBackgroundColor(color)

            // Without a platform name the label keeps the layout's own text, though it is still
            // tinted with the line colour.
            if (departure.platformName != null)
                lblPlatform.text = departure.platformName

            if (departure.shouldShowAlertIcon)
            {
                iconAlert.visibility = View.VISIBLE
                iconAlert.setBackgroundColor(color)
            }

            val occupancyStatus = departure.occupancyStatus
            if (occupancyStatus != null)
            {
                iconOccupancy.visibility = View.VISIBLE
                // Only these four values set an image; any other non-null status shows the icon
                // with the layout's default image.
                if (occupancyStatus == "LEVEL_ONE") iconOccupancy.setImageResource(R.mipmap.ic_occupancy_level_one)
                if (occupancyStatus == "LEVEL_TWO") iconOccupancy.setImageResource(R.mipmap.ic_occupancy_level_two)
                if (occupancyStatus == "FULL") iconOccupancy.setImageResource(R.mipmap.ic_occupancy_full)
                if (occupancyStatus == "CRITICAL") iconOccupancy.setImageResource(R.mipmap.ic_occupancy_critical)
            }

            // TAPPING THE ROW OPENS LIVE TRACKING:
            row.setOnClick { activity.showLiveTracking(departure) }

            return row
        }

        /**
         * Replaces the list as a whole rather than merging it, then tells the ListView to redraw.
         */
        fun refill(newItems: List<Departure>)
        {
            this.items = newItems
            notifyDataSetChanged()
        }
    }
}

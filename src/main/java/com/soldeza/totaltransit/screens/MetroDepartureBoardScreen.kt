/*
 * Shows the live departures for one stop, which arrives as a JSON "payload" extra, and keeps them
 * current with pull-to-refresh and a 30-second timer that runs only while the screen is resumed.
 * onCreate decodes the stop and wires the views. onResume may request at once and then starts the
 * timer, and onPause cancels it. requestDepartures calls HttpRequest.departures. On success it
 * stores the board and updateDepartureBoard fills the list adapter, and on failure or an empty
 * board showLoadingError swaps in the error frame. The options menu offers add or remove
 * favourite, based on SavedStopsHelper, and a tapped row opens live tracking for that departure.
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

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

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

import org.joda.time.DateTime

import java.util.Timer

import com.google.gson.Gson

import org.jetbrains.anko.alert
import com.soldeza.totaltransit.static_.setOnClick

class MetroDepartureBoardScreen : BaseActivity() {

    /**
     * Set in onCreate and read by the menu, every request and every outgoing intent, so those must
     * not run before onCreate has assigned it.
     */
    lateinit var stop: StopPoint

    /**
     * Assigned only in the success callback of requestDepartures, so updateDepartureBoard must run
     * only after that assignment.
     */
    lateinit var departureBoard: DepartureBoard

    /**
     * Null while paused; onResume stores a new interval here and onPause cancels and clears it.
     */
    var timer: Timer? = null
    /**
     * Starts one day in the past, so the 60-second check in the first onResume always passes and
     * triggers a request with the loading overlay.
     */
    var lastRequestTime = DateTime().minusDays(1)

    /**
     * showLoading is true only on onResume's stale path; pull-to-refresh and the timer pass false,
     * so the current board stays visible without the overlay.
     */
    private fun requestDepartures(showLoading: Boolean)
    {
        // Stamped when the request starts, not when it succeeds, so a failed request still counts
        // toward onResume's 60-second cutoff.
        lastRequestTime = DateTime()

        // View changes go through runOnUiThread, so this method can be called from any thread.
        runOnUiThread {

            findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameBoard).visibility = View.VISIBLE
            if(showLoading)
            {
                findViewById<FrameLayout>(R.id.frameLoading).visibility = View.VISIBLE
            }
        }



        // Each callback posts its own UI work: success stores the board, then redraws, and error
        // passes its message straight to the error frame.
        HttpRequest.departures(stop, { board ->

            this.departureBoard = board
            updateDepartureBoard()

        }, { error ->
            showLoadingError(error)
        })
    }

    /**
     * Used both for request errors and for an empty board; it also stops the pull-to-refresh
     * spinner so it does not keep spinning after a failure.
     */
    private fun showLoadingError(error: String)
    {
        runOnUiThread {
            findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = false
            findViewById<FrameLayout>(R.id.frameError).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.frameBoard).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            findViewById<TextView>(R.id.lblError).text = error
        }
    }

    //Called on first load and every reload afterwards
    private fun updateDepartureBoard()
    {
        runOnUiThread {

            findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = false
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameBoard).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE

            val departures = departureBoard.getAllDepartures()

            // An empty board is shown as an error with the localized no-departures text, so the
            // list and alert row keep their previous contents but sit hidden.
            if(departures.isEmpty())
            {
                showLoadingError(l10n.text("no_upcoming_departures"))
            }
            else {

                val tblView = findViewById<ListView>(R.id.tblView)

                // The adapter is created on the first non-empty load; later loads refill the same
                // adapter instead of replacing it.
                if(tblView.adapter == null)
                {
                    tblView.adapter = DepartureBoardAdapter(this, departures)
                }
                else
                {
                    (tblView.adapter as DepartureBoardAdapter).refill(departures)
                }

                // The alert row gets this board's alerts, and tapping it opens ServiceAlertsScreen
                // with just the stop id.
                findViewById<ServiceAlertTableRowView>(R.id.serviceAlertView).refresh(departureBoard.alerts) {
                    val alertScreen = Intent(this, ServiceAlertsScreen::class.java)
                    alertScreen.putExtra("stopID", stop.id)
                    startActivity(alertScreen)
                }
            }
        }

    }

    /**
     * Invalidating makes onCreateOptionsMenu run again, so the add or remove favourite item
     * matches the current saved state.
     */
    internal fun updateMenu()
    {
        supportInvalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set before setContentView so the layout inflates with the departures style.
        setTheme(R.style.departures)

        UIUtils.setScreenStatusBar(this, R.color.departuresDark)
        setContentView(R.layout.activity_metro_departure_board)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        //Loads the stop from the payload
        stop = Gson().fromJson(intent.getStringExtra("payload"), StopPoint::class.java)

        findViewById<ImageView>(R.id.imgTransitIcon).setImageResource(TransitIcon.circular(stop.transitMode, stop.icon))
        findViewById<TextView>(R.id.lblStopName).text = stop.name

        val refresher = findViewById<SwipeRefreshLayout>(R.id.refresher)
        refresher.setColorSchemeResources(R.color.departuresPrimary, R.color.departuresDark)
        // Pull-to-refresh requests without the overlay; its spinner is stopped by
        // updateDepartureBoard or showLoadingError.
        refresher.setOnRefreshListener {
            requestDepartures(false)
        }

        // The title is blanked because the stop name is shown in lblStopName instead.
        supportActionBar!!.title = ""

        findViewById<AdBannerView>(R.id.adView).showAdvert()

        Rating.showPrompt(this, findViewById<CoordinatorLayout>(R.id.containerView))
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // Exactly one of two menu resources is inflated, depending on whether the stop is already
        // saved.
        if(!SavedStopsHelper.exists(stop.id))
        {
            menuInflater.inflate(R.menu.menu_departureboard_addfav, menu)
        }
        else
        {
            menuInflater.inflate(R.menu.menu_departureboard_removefav, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // updateMenu is passed as the callback, so the menu switches to remove once the add
            // completes.
            R.id.menuaction_add_favourite -> SavedStopsHelper.add(stop, { updateMenu() }, this)
            R.id.menuaction_remove_favourite -> {

                // Removal happens only on the positive button; updateMenu runs right after the
                // remove call, not inside its empty callback.
                alert(
                        l10n.text("[dialog_remove_stop_description]"),
                        l10n.text("[dialog_remove_stop_header]"), {
                    positiveButton(android.R.string.yes) {
                        SavedStopsHelper.remove(stop.id) {}
                        updateMenu()
                    }
                }).show()
            }
            R.id.menuaction_reportissue -> {
                Feedback.stop(this, this.stop)
            }
            R.id.menuaction_timetable -> {
                displayScreen(TimetableScreen::class.java, stop)
            }
            else -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        findViewById<AdBannerView>(R.id.adView).pause()

        // Stops periodic requests while the screen is not in the foreground.
        timer?.cancel()
        timer = null
    }

    override fun onResume() {
        super.onResume()

        findViewById<AdBannerView>(R.id.adView).resume()

        //Only reload when the last request is older than the cutoff
        if(lastRequestTime < DateTime().minusSeconds(60)) {
            requestDepartures(true)
        }
        // The timer restarts on every resume, so returning 45 s after the last request skips the
        // immediate load and refreshes 30 s later, about 75 s after the previous request.
        timer = Utils.setInterval({ requestDepartures(false) }, 30000)

    }

    fun showLiveTracking(departure: Departure)
    {
        val screen = Intent(this, LiveTrackingScreen::class.java)
        // Both objects are passed as JSON strings under the "stop" and "departure" extras.
        screen.putExtra("stop", Gson().toJson(stop))
        screen.putExtra("departure", Gson().toJson(departure))
        startActivity(screen)
    }

    //MARK - Departure board

    class DepartureBoardAdapter(private val activity: MetroDepartureBoardScreen,
                                private var items: List<Departure>) : BaseAdapter() {


        override fun getItem(position: Int): Any {
            return items[position]
        }

        /**
         * The id is the row position, so ids do not identify a departure across refills.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return items.size
        }

        /**
         * Every call inflates a new row and ignores convertView, so any view this method does not
         * touch keeps its layout default.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            val departure = items[position]
            val rowView = activity.layoutInflater.inflate(R.layout.tablerow_busmetro_departure,
                null)

            val lblLineName = rowView.findViewById<TextView>(R.id.lblLineName)
            val lblDestination = rowView.findViewById<TextView>(R.id.lblDestination)
            val lblTime = rowView.findViewById<TextView>(R.id.lblTime)
            val vwMinutes = rowView.findViewById<LinearLayout>(R.id.vwMinutes)
            val lblMin = rowView.findViewById<TextView>(R.id.lblMin)
            val lblMinText = rowView.findViewById<TextView>(R.id.lblMinText)
            val vwLineColor = rowView.findViewById<LinearLayout>(R.id.vwLineColor)
            val iconRealTime = rowView.findViewById<ImageView>(R.id.iconRealTime)
            val lblPlatform = rowView.findViewById<TextView>(R.id.lblPlatform)
            val iconAlert = rowView.findViewById<ImageView>(R.id.iconAlert)
            val iconOccupancy = rowView.findViewById<ImageView>(R.id.iconOccupancy)

            lblLineName.text = departure.formattedRouteName()
            lblDestination.text = departure.destination

            lblMinText.text = l10n.text("[short_minute]")

            //If tracked, use the expected depature. If not, use the scheduled departure time
            val timepoint = departure.expectedAt ?: departure.scheduledFor

            val color = departure.uiColor()
            // The clock text is always set, but it is hidden below when the departure is under 60
            // minutes away.
            lblTime.text = timepoint.formattedWithScale()

            //Show minutes
            if(timepoint.minutes < 60)
            {
                // Under 60 minutes the minute count replaces the clock; for example, 12 minutes
                // shows "12".
                vwMinutes.visibility = View.VISIBLE
                lblTime.visibility = View.GONE

                lblMin.text = timepoint.minutes.toString()

                // Any value below 1, such as a departure just due or already past, shows "0".
                if(timepoint.minutes < 1)
                {
                    lblMin.text = "0"
                }
            }

            // Because rows are freshly inflated, a departure that is not real time falls back to
            // the layout's default visibility for this icon.
            if(departure.isRealTime)
            {
                iconRealTime.visibility = View.VISIBLE
            }
            
            lblLineName.setTextColor(color)
            lblPlatform.setTextColor(color)
            vwLineColor.setBackgroundColor(color)

            // A null platform leaves the label's layout default text.
            if(departure.platformName != null)
            {
                lblPlatform.text = departure.platformName
            }

            if(departure.shouldShowAlertIcon)
            {
                iconAlert.visibility = View.VISIBLE
                iconAlert.setBackgroundColor(color)
            }

            // The status strings are matched exactly; any other non-null value shows the icon with
            // the layout's default image.
            val occupancy = departure.occupancyStatus
            if(occupancy != null)
            {
                iconOccupancy.visibility = View.VISIBLE

                if(occupancy == "LEVEL_ONE")
                {
                    iconOccupancy.setImageResource(R.mipmap.ic_occupancy_level_one)
                }

                if(occupancy == "LEVEL_TWO")
                {
                    iconOccupancy.setImageResource(R.mipmap.ic_occupancy_level_two)
                }

                if(occupancy == "FULL")
                {
                    iconOccupancy.setImageResource(R.mipmap.ic_occupancy_full)
                }

                if(occupancy == "CRITICAL")
                {
                    iconOccupancy.setImageResource(R.mipmap.ic_occupancy_critical)
                }
            }

            // The click captures this row's departure, so tapping it opens live tracking for that
            // departure.
            rowView.setOnClick {
                activity.showLiveTracking(departure)
            }

            return rowView
        }

        /**
         * Replaces the list and tells the ListView to redraw; updateDepartureBoard calls it on
         * every load after the first.
         */
        fun refill(newItems: List<Departure>)
        {
            this.items = newItems
            notifyDataSetChanged()
        }
    }

}

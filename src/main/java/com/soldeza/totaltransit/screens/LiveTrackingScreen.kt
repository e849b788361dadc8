/*
 * Reads a stop and a departure from the launching intent and asks the backend for that trip's live
 * journey. When the answer arrives, it rebuilds the list of stop rows, or swaps the loading frame
 * for the error frame. After either callback exactly one of the loading, board and error frames is
 * visible. Whether the tracker is saved lives in SavedLiveTrackingHelper under the departure id;
 * the menu is built from that state and rebuilt after each menu action.
 */
package com.soldeza.totaltransit.screens

import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson

import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.models.LiveTrackingJourney
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.SavedLiveTrackingHelper
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.ui.BaseActivity
import com.soldeza.totaltransit.ui.IntermediateStopMarker
import com.soldeza.totaltransit.ui.LiveProgressStopMarker
import com.soldeza.totaltransit.ui.UIUtils

/**
 * The journey of one departure, stop by stop: passed stops greyed, the current stop marked, each
 * with its expected (or else scheduled) time. The menu saves the tracker (it is then listed in
 * Favourites) or removes it again.
 */
class LiveTrackingScreen : BaseActivity() {

    /**
     * Set in onCreate from the intent; its id goes with the live-tracking request, and the whole
     * object is stored when the tracker is saved.
     */
    lateinit var stop: StopPoint
    /**
     * Supplies the trip id, real-time offset and vehicle id for the request, the title and row
     * colour, and the id under which the tracker is saved.
     */
    lateinit var departure: Departure

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tracking)

        // The stop and the departure come in as JSON under "stop" and "departure".
        stop = Gson().fromJson(intent.getStringExtra("stop"), StopPoint::class.java)
        departure = Gson().fromJson(intent.getStringExtra("departure"), Departure::class.java)

        // The title fills the "[line_name_to_destination]" template with the route name, then the
        // destination.
        UIUtils.setScreenTheme(this, l10n.text("[line_name_to_destination]", departure.formattedRouteName(), departure.destination), R.color.departuresPrimary, R.color.departuresDark)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Both callbacks only call methods that wrap their work in runOnUiThread, so they may
        // arrive on any thread.
        HttpRequest.liveTracking(stop.id, departure.tripID, departure.realTimeOffset, departure.vehicleID, { journey ->
            showJourney(journey)
        }, { error ->
            showError(error)
        })
    }

    /**
     * Hides the board as well as the loading frame, so an error replaces a journey already drawn.
     */
    private fun showError(message: String) {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameBoard).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameError).visibility = View.VISIBLE
            findViewById<TextView>(R.id.lblError).text = message
        }
    }

    private fun showJourney(journey: LiveTrackingJourney) {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameBoard).visibility = View.VISIBLE

            val vwPoints = findViewById<LinearLayout>(R.id.vwPoints)
            // Clearing first means a repeated response replaces the rows instead of adding a
            // second copy of them.
            vwPoints.removeAllViews()

            for (point in journey.points) {
                val row = layoutInflater.inflate(R.layout.tablerow_screen_item, vwPoints, false)
                val lblTime = row.findViewById<TextView>(R.id.lblTime)
                val lblTitle = row.findViewById<TextView>(R.id.lblTitle)
                val iconLeft = row.findViewById<ImageView>(R.id.iconLeft)

                lblTime.visibility = View.VISIBLE
                // The expected time wins when set; a stop with none shows its scheduled time.
                lblTime.text = (point.expectedAt ?: point.scheduledFor).formatted()
                lblTitle.text = point.stopPoint.name

                // The current stop gets the live marker, the others the intermediate one; passed
                // stops are drawn grey.
                var color = departure.uiColor()
                // A passed stop's grey also goes into its marker below. For example, a stop that
                // is both passed and current gets a grey live marker and a bold grey title.
                if (point.hasPassed) {
                    color = UIUtils.getColorFromID(R.color.inactiveText)
                    lblTitle.setTextColor(color)
                    lblTime.setTextColor(color)
                }
                iconLeft.visibility = View.VISIBLE
                if (point.isCurrentStop) {
                    iconLeft.setImageBitmap(LiveProgressStopMarker.drawCanvas(color))
                    lblTitle.setTypeface(null, Typeface.BOLD)
                } else {
                    iconLeft.setImageBitmap(IntermediateStopMarker.drawCanvas(color))
                }

                vwPoints.addView(row)
            }
        }
    }

    /**
     * Runs once the activity builds its menu and again after each invalidateOptionsMenu; it reads
     * departure, which onCreate sets first.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (SavedLiveTrackingHelper.exists(departure.id))
            menuInflater.inflate(R.menu.menu_save_remove, menu)
        else
            menuInflater.inflate(R.menu.menu_save, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every item, home included, reaches invalidateOptionsMenu; for home the activity is already
     * finishing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuaction_save -> SavedLiveTrackingHelper.add(stop, departure)
            R.id.menuaction_unsave -> SavedLiveTrackingHelper.remove(departure.id)
            android.R.id.home -> finish()
        }
        // The menu shows the other action from now on.
        invalidateOptionsMenu()

        return super.onOptionsItemSelected(item)
    }
}

package com.soldeza.totaltransit.screens

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson

import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.Trip
import com.soldeza.totaltransit.static_.SavedTripsHelper
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.ui.BaseActivity
import com.soldeza.totaltransit.ui.UIUtils

/**
 * The legs of one trip, from its start to its finish. The menu saves the trip (it is then listed in
 * Favourites) or removes it again.
 */
class TripItineraryScreen : BaseActivity() {

    lateinit var trip: Trip

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_itinerary)

        // The trip comes in as JSON under "payload".
        trip = Gson().fromJson(intent.getStringExtra("payload"), Trip::class.java)

        UIUtils.setScreenTheme(this, l10n.text("[place_to_place]", trip.start.name, trip.finish.name), R.color.plantripPrimary, R.color.plantripDark)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        addRow(trip.start.time.formatted(), trip.start.name, null)

        for (leg in trip.legs) {
            if (leg.mode == "walking") {
                // The step descriptions stand in when the leg has no instructions of its own.
                val instructions = leg.instructions ?: leg.walkingInstructions?.mapNotNull { it.description }?.joinToString("\n")
                addRow(null, l10n.text("[screens_walk_x_min]", leg.duration.minutes.toString()), instructions)
            }

            if (leg.mode == "transit") {
                val transitDetails = leg.transitDetails!!
                val routeName = l10n.text("[line_name_to_destination]", transitDetails.route.formattedName(), transitDetails.destination)
                addRow(leg.start.time.formatted(), transitDetails.startStop.name, routeName)
                addRow(leg.finish.time.formatted(), transitDetails.finishStop.name, null)
            }
        }

        addRow(trip.finish.time.formatted(), trip.finish.name, null)
    }

    private fun addRow(time: String?, title: String, subtitle: String?) {
        val vwLegs = findViewById<LinearLayout>(R.id.vwLegs)
        val row = layoutInflater.inflate(R.layout.tablerow_screen_item, vwLegs, false)

        // Rows without a time keep the empty time column, so the titles stay in line.
        val lblTime = row.findViewById<TextView>(R.id.lblTime)
        lblTime.visibility = View.VISIBLE
        if (time != null) lblTime.text = time

        row.findViewById<TextView>(R.id.lblTitle).text = title
        if (subtitle != null) {
            row.findViewById<TextView>(R.id.lblSubtitle).text = subtitle
            row.findViewById<TextView>(R.id.lblSubtitle).visibility = View.VISIBLE
        }

        vwLegs.addView(row)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (SavedTripsHelper.exists(trip.id))
            menuInflater.inflate(R.menu.menu_save_remove, menu)
        else
            menuInflater.inflate(R.menu.menu_save, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuaction_save -> SavedTripsHelper.add(trip)
            R.id.menuaction_unsave -> SavedTripsHelper.remove(trip.id)
            android.R.id.home -> finish()
        }
        // The menu shows the other action from now on.
        invalidateOptionsMenu()

        return super.onOptionsItemSelected(item)
    }
}

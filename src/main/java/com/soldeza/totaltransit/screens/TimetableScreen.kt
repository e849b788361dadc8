/*
 * Holds a stop and a date; requestTimetable labels the day button, shows the loading frame and
 * asks the backend for that stop on that date. Its answer either rebuilds the list of sections or
 * shows the error frame, both on the UI thread. Picking a day in the date sheet overwrites date
 * and repeats the same request. The stop comes from the intent, as JSON, before the first request.
 */
package com.soldeza.totaltransit.screens

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson

import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.models.TimetableSection
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.static_.setOnClick
import com.soldeza.totaltransit.ui.BaseActivity
import com.soldeza.totaltransit.ui.DatePickerActionSheet
import com.soldeza.totaltransit.ui.UIUtils

import java.util.Date

/**
 * A stop's timetable for one day (today at first): one section per route, each with its times. The
 * day button opens the date picker.
 */
class TimetableScreen : BaseActivity() {

    /**
     * Set from the intent in onCreate; names the screen and is sent with every timetable request.
     */
    lateinit var stop: StopPoint
    /**
     * Starts at the moment the screen is created; each pick replaces it, and the picker opens on
     * the current value.
     */
    var date = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timetable)

        // The stop comes in as JSON under "payload".
        stop = Gson().fromJson(intent.getStringExtra("payload"), StopPoint::class.java)

        UIUtils.setScreenTheme(this, stop.name, R.color.departuresPrimary, R.color.departuresDark)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btnDate).setOnClick {
            // The picker hands back two more values, which are not read.
            DatePickerActionSheet(this).show(date, R.color.departuresPrimary) { newDate, _, _ ->
                date = newDate
                requestTimetable()
            }
        }

        // The first request runs at once for the initial date.
        requestTimetable()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun requestTimetable() {
        // The button shows the new day before the answer comes, so it reads correctly while
        // loading.
        findViewById<Button>(R.id.btnDate).text = l10n.Dates.format(date, "date-friendly")
        findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
        findViewById<FrameLayout>(R.id.frameLoading).visibility = View.VISIBLE

        // An empty timetable comes back as a failure too.
        HttpRequest.timetable(stop, date, { sections ->
            showSections(sections)
        }, {
            // The failure callback's argument is not read; every failure shows the generic network
            // text.
            showError(l10n.text("[network_error]"))
        })
    }

    private fun showError(message: String) {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameBoard).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameError).visibility = View.VISIBLE
            findViewById<TextView>(R.id.lblError).text = message
        }
    }

    private fun showSections(sections: List<TimetableSection>) {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
            findViewById<FrameLayout>(R.id.frameBoard).visibility = View.VISIBLE

            val vwSections = findViewById<LinearLayout>(R.id.vwSections)
            // Clearing removes the previous day's sections before the new ones are added.
            vwSections.removeAllViews()

            for (section in sections) {
                // Each section adds a header and then one row per departure. For example, sections
                // with 3 and 2 departures add 7 views.
                val header = layoutInflater.inflate(R.layout.view_table_header, vwSections, false)
                header.findViewById<TextView>(R.id.lblHeaderTitle).text = section.title
                vwSections.addView(header)

                for (departure in section.departures) {
                    val row = layoutInflater.inflate(R.layout.tablerow_screen_item, vwSections, false)
                    // Only the scheduled time is shown here, never an expected one.
                    row.findViewById<TextView>(R.id.lblTime).text = departure.scheduledFor.formatted()
                    row.findViewById<TextView>(R.id.lblTime).visibility = View.VISIBLE
                    row.findViewById<TextView>(R.id.lblTitle).text = departure.destination
                    vwSections.addView(row)
                }
            }
        }
    }
}

/*
 * Picks a location, asks the backend for the service status there, and fills the list once the
 * callback arrives. An empty answer swaps the board for the error frame with a no-alerts message.
 * Rows are built on the UI thread, as the callback may come from another thread.
 */
package com.soldeza.totaltransit.screens

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.ServiceAlert
import com.soldeza.totaltransit.static_.AppSettings
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.ui.BaseActivity
import com.soldeza.totaltransit.ui.UIUtils

/**
 * The service alerts around the last known location: each alert's title, when it was posted or
 * updated, and its summary.
 */
class ServiceAlertsScreen : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_alerts)

        UIUtils.setScreenTheme(this, l10n.text("[screens_service_alerts]"), R.color.departuresPrimary, R.color.departuresDark)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The current location's coordinate is used first, then the last map centre, then the
        // app's default location.
        val location = Global.currentLocation?.coordinate ?: Global.lastMapCenter ?: AppSettings.defaultLocation
        // Only the alert list from the callback is used; its first argument is ignored.
        HttpRequest.serviceStatus(location) { _, alerts ->
            showAlerts(alerts)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showAlerts(alerts: List<ServiceAlert>) {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE

            // No alerts is shown in the error frame with its own message, not as a failure.
            if (alerts.isEmpty()) {
                findViewById<FrameLayout>(R.id.frameBoard).visibility = View.GONE
                findViewById<FrameLayout>(R.id.frameError).visibility = View.VISIBLE
                findViewById<TextView>(R.id.lblError).text = l10n.text("[screens_no_service_alerts]")
                return@runOnUiThread
            }

            // The list is filled once per screen, from the request made in onCreate.
            val vwAlerts = findViewById<LinearLayout>(R.id.vwAlerts)
            for (alert in alerts) {
                val row = layoutInflater.inflate(R.layout.tablerow_screen_item, vwAlerts, false)
                // Titles go through l10n.text, as in the alert rows of the departure boards.
                row.findViewById<TextView>(R.id.lblTitle).text = l10n.text(alert.title)

                // An update time replaces the posted time.
                var time: String? = null
                // Both times are ISO strings, turned into relative phrases by
                // l10n.Dates.relativeTime.
                alert.posted?.let { time = l10n.text("serviceAlerts_posted", l10n.Dates.relativeTime(it.isoTime)) }
                alert.updated?.let { time = l10n.text("serviceAlerts_update", l10n.Dates.relativeTime(it.isoTime)) }
                // With neither a posted nor an updated time, the subtitle stays hidden.
                if (time != null) {
                    row.findViewById<TextView>(R.id.lblSubtitle).text = time
                    row.findViewById<TextView>(R.id.lblSubtitle).visibility = View.VISIBLE
                }

                // The detail line shows only for alerts that carry a summary.
                alert.summary?.let {
                    row.findViewById<TextView>(R.id.lblDetail).text = it
                    row.findViewById<TextView>(R.id.lblDetail).visibility = View.VISIBLE
                }

                vwAlerts.addView(row)
            }
        }
    }
}

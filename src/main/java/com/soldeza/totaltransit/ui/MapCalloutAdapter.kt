/*
 * Supplies Google Maps with custom info windows for markers. A marker whose tag reads
 * "departureboard" gets a departure board view built from the shared stop, status and departures
 * in MapDepartureBoardCalloutDetails. Any other marker gets a title and snippet view. Those shared
 * fields must be filled before the map asks for the window, and status must not be null at that
 * point. The board view shows the stop's route chips and then one of a loading message, up to five
 * departure rows, or the status text.
 */
package com.soldeza.totaltransit.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap

import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.static_.l10n

import org.apmem.tools.layouts.FlowLayout

class MapCalloutAdapter(val layoutInflater: LayoutInflater) : GoogleMap.InfoWindowAdapter {
    /**
     * Process-wide state read when a departure board window is built. The stop and status are
     * force-unwrapped there, so both must be set first. clear() resets all three fields.
     */
    class MapDepartureBoardCalloutDetails {
        companion object {
            var stop: StopPoint? = null
            var status: String? = null
            var departures: List<Departure> = emptyList()

            fun clear() {
                stop = null
                departures = emptyList()
                status = null
            }
        }
    }

    /**
     * Inflates the plain callout. The subtitle label is only made visible and filled when a
     * subtitle is given; otherwise it keeps the layout's own visibility.
     */
    private fun standardCalloutView(title: String, subtitle: String? = null): View {
        val view = layoutInflater.inflate(R.layout.view_map_callout_standard, null)

        val lblTitle = view.findViewById<TextView>(R.id.lblTitle)
        val lblSubtitle = view.findViewById<TextView>(R.id.lblSubtitle)

        lblTitle.text = title
        if (subtitle != null) {
            lblSubtitle.visibility = View.VISIBLE
            lblSubtitle.text = subtitle
        }

        return view
    }

    /**
     * Builds the departure board from MapDepartureBoardCalloutDetails, while status comes in as an
     * argument. A status of "loading" shows a loading text, and "OK" shows departures. Any other
     * value is shown as the message itself.
     */
    fun departureBoardCalloutView(status: String): View {
        val stop = MapDepartureBoardCalloutDetails.stop!!
        val departures = MapDepartureBoardCalloutDetails.departures

        val view = layoutInflater.inflate(R.layout.view_map_callout_departureboard, null)

        val imgIcon = view.findViewById<ImageView>(R.id.transit_icon)
        val lblStopName = view.findViewById<TextView>(R.id.lblStopName)
        val vwLines = view.findViewById<FlowLayout>(R.id.vwLines)
        val lblMessage = view.findViewById<TextView>(R.id.lblMessage)
        val vwDepartures = view.findViewById<LinearLayout>(R.id.vwDepartures)
        val vwShowAllDepartures = view.findViewById<LinearLayout>(R.id.vwShowAllDepartures)

        imgIcon.setImageResource(TransitIcon.circular(stop.transitMode, stop.icon))
        lblStopName.text = stop.name

        if (!stop.routes.isEmpty()) {
            vwLines.visibility = View.VISIBLE
            val maxLines = 8

            // At most 8 route chips are added, with a plus icon after them when more exist. Eleven
            // routes give eight chips plus the icon.
            val hadMore = stop.routes.size > maxLines

            for (route in if (hadMore) stop.routes.subList(0, maxLines) else stop.routes) {
                val routeView = layoutInflater.inflate(R.layout.view_small_line_name, null)

                val vwBackground = routeView.findViewById<LinearLayout>(R.id.vwBackground)
                val lblLineName = routeView.findViewById<TextView>(R.id.lblLineName)

                lblLineName.text = route.formattedName()
                vwBackground.setBackgroundColor(route.uiColor())
                lblLineName.setTextColor(route.uiTextColor())

                vwLines.addView(routeView)
            }

            if (hadMore) {
                vwLines.addView(layoutInflater.inflate(R.layout.view_plus_icon, null))
            }
        }

        if (status == "loading") {
            lblMessage.text = l10n.text("[loading]")
            return view
        }

        if (status == "OK") {
            // Null departures are dropped before both the empty check and the limit of 5. Seven
            // non-null departures give five rows, and an empty list shows the no-departures text.
            val filteredDepartures = departures.filterNotNull()

            if (filteredDepartures.isEmpty()) {
                lblMessage.text = l10n.text("no_current_departures")

                return view
            }

            val maxDepartures = 5
            val hadMoreDepartures = filteredDepartures.size > maxDepartures
            val departuresToDisplay = if (hadMoreDepartures) filteredDepartures.subList(0, maxDepartures) else filteredDepartures

            lblMessage.visibility = View.GONE
            vwDepartures.visibility = View.VISIBLE

            for (departure in departuresToDisplay) {
                val departureTableRow = layoutInflater.inflate(R.layout.tablerow_mapcallout_departure, null, false)

                val vwRouteNameBackground = departureTableRow.findViewById<LinearLayout>(R.id.vwRouteNameBackground)
                val lblRouteName = departureTableRow.findViewById<TextView>(R.id.lblRouteName)
                val lblDestination = departureTableRow.findViewById<TextView>(R.id.lblDestination)
                val iconRealTime = departureTableRow.findViewById<ImageView>(R.id.iconRealTime)
                val lblTime = departureTableRow.findViewById<TextView>(R.id.lblTime)
                val lblMin = departureTableRow.findViewById<TextView>(R.id.lblMin)
                val lblMinText = departureTableRow.findViewById<TextView>(R.id.lblMinText)

                // The expected time is preferred, falling back to the scheduled time.
                val timepoint = departure.expectedAt ?: departure.scheduledFor

                lblRouteName.text = departure.formattedRouteName()
                lblDestination.text = departure.destination
                lblTime.text = timepoint.formattedWithScale()

                // A departure under 60 minutes away shows a minute count instead of the formatted
                // time.
                if (timepoint.minutes < 60) {
                    lblTime.visibility = View.GONE
                    lblMin.visibility = View.VISIBLE
                    lblMinText.visibility = View.VISIBLE

                    lblMin.text = timepoint.minutes.toString()
                    lblMinText.visibility = View.VISIBLE
                }

                if (departure.isRealTime) {
                    iconRealTime.visibility = View.VISIBLE
                }

                vwRouteNameBackground.setBackgroundColor(departure.uiColor())
                lblRouteName.setTextColor(departure.uiTextColor())

                vwDepartures.addView(departureTableRow)
            }

            // The show-all row appears for any non-empty list, whether or not rows were cut off at
            // five.
            vwShowAllDepartures.visibility = View.VISIBLE
            return view
        }

        lblMessage.text = status

        return view
    }


    override fun getInfoWindow(marker: com.google.android.gms.maps.model.Marker): View? {
        // A marker without a tag falls back to the standard callout. The standard path
        // force-unwraps the marker title.
        val type = if (marker.getTag() != null) marker.getTag().toString() else "standard"

        return if (type === "departureboard") {
            val status = MapDepartureBoardCalloutDetails.status!!
            departureBoardCalloutView(status)
        }
        else {
            standardCalloutView(marker.getTitle()!!, marker.getSnippet())
        }
    }

    /**
     * Returning null here is fine because getInfoWindow always returns a full view, and the map
     * only asks for contents when that method returns null.
     */
    override fun getInfoContents(marker: com.google.android.gms.maps.model.Marker): View? {
        return null
    }
}

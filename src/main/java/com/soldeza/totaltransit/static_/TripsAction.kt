/*
 * Plans trips between two placemarks through the plan endpoint, combining the chosen time, the
 * saved travel modes and the routing mode into one request. Results go to success only when the
 * trip list is non-empty. Failure receives a localized message: "[no_trips]" for an empty list,
 * and "[network_error]" for a null body or any exception while parsing.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.GsonBuilder
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.Trip
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.Date
import java.util.Locale

class TripsAction(private val date: Date, private val timeMode: String, private val start: Placemark, private val finish: Placemark, private val failure: (String) -> Unit, private val success: (List<Trip>) -> Unit): () -> Unit {
    override fun invoke() {
        // Exactly one of departAfter and arriveBefore ends up non-null, and any timeMode other
        // than "arrive" keeps the departure time. Both carry the same instant as ISO 8601 text in
        // UTC.
        var departAfter: String? = DateTime(date).withZone(DateTimeZone.UTC).toString()
        var arriveBefore: String? = null

        if (timeMode == "arrive") {
            arriveBefore = DateTime(date).withZone(DateTimeZone.UTC).toString()
            departAfter = null
        }

        val travelModes = TripOptionsHelper.getTravelModes()
        val routingMode = TripOptionsHelper.getRoutingMode()
        // Each mode becomes "1" or "0" below. For example, saved modes bus and metro give
        // allow_bus=1, allow_train=0, allow_metro=1 and allow_ferry=0.
        val allowBus = travelModes.contains("bus")
        val allowTrain = travelModes.contains("train")
        val allowMetro = travelModes.contains("metro")
        val allowFerry = travelModes.contains("ferry")

        // Coordinates use a dot separator regardless of locale, so the comma added when joining
        // latitude and longitude stays unambiguous.
        val startLatitude = String.format(Locale.ENGLISH, "%.6f", start.coordinate.latitude)
        val startLongitude = String.format(Locale.ENGLISH, "%.6f", start.coordinate.longitude)
        val finishLatitude = String.format(Locale.ENGLISH, "%.6f", finish.coordinate.latitude)
        val finishLongitude = String.format(Locale.ENGLISH, "%.6f", finish.coordinate.longitude)

        val requestUrl = AppSettings.requestUrl() + "plan"
        val params = mapOf(
            "start_coordinate" to "$startLatitude,$startLongitude",
            "start_name" to start.name,
            "finish_coordinate" to "$finishLatitude,$finishLongitude",
            "finish_name" to finish.name,
            "depart_after" to departAfter,
            "arrive_before" to arriveBefore,
            "allow_bus" to (if (allowBus) { "1" } else { "0" }),
            "allow_train" to (if (allowTrain) { "1" } else { "0" }),
            "allow_metro" to (if (allowMetro) { "1" } else { "0" }),
            "allow_ferry" to (if (allowFerry) { "1" } else { "0" }),
            "routing_mode" to routingMode
        )

        val body = HttpRequest.get(requestUrl, params)
        if (body == null) {
            failure(l10n.text("[network_error]"))
            return
        }

        try {
            // Response dates are read with this pattern, which has no zone or milliseconds part.
            val gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create()
            val api = gson.fromJson(body, APIResponse.PlanTrip::class.java)
            if (api.provider != null) {
                // The message is built but not shown anywhere.
                val message = "Trip Request: " + api.provider
            }

            if (api.trips.isEmpty()) {
                failure(l10n.text("[no_trips]"))
                return
            }

            success(api.trips)
        }
        catch (_: Exception) {
            failure(l10n.text("[network_error]"))
        }
    }
}

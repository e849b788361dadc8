/*
 * Fetches stops near a coordinate from the nearbyStops endpoint and passes the parsed stops list
 * straight to success. There is no failure callback, so a missing response or any exception leaves
 * the caller with no call at all.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.StopPoint
import java.util.Locale
import com.google.gson.Gson

class NearbyStopsRequest(
    private val location: GeoCoordinate,
    private val success: (stopsNearby: List<StopPoint>) -> Unit
): () -> Unit {
    override fun invoke() {
        val dataString = HttpRequest.get(
            AppSettings.requestUrl() + "nearbyStops",
            mapOf("latitude" to String.format(Locale.ENGLISH, "%.6f", location.latitude), "longitude" to String.format(Locale.ENGLISH, "%.6f", location.longitude))
        ) ?: return

        // Exceptions from parsing or from success itself are swallowed here without any signal.
        try {
            val jsonResponse = Gson().fromJson(dataString, APIResponse.NearbyStops::class.java)
            success(jsonResponse.stops)
        } catch (e: Exception) {

        }
    }
}

/*
 * Looks up metro station entrances near a coordinate through the stationEntrances endpoint.
 * Success is called only with a non-empty entrance list. Every other outcome goes to failure, so
 * callers never have to handle an empty result.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.Gson
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.MetroEntrance
import java.util.Locale

class StationEntrancesAction(private val location: GeoCoordinate, private val failure: () -> Unit, private val success: (List<MetroEntrance>) -> Unit): () -> Unit {
    override fun invoke() {
        val requestUrl = AppSettings.requestUrl() + "stationEntrances"
        // Coordinates are sent as six-decimal strings with a dot separator, independent of the
        // device locale.
        val latitude = String.format(Locale.ENGLISH, "%.6f", location.latitude)
        val longitude = String.format(Locale.ENGLISH, "%.6f", location.longitude)
        val params = mapOf(
            "latitude" to latitude,
            "longitude" to longitude
        )

        val body = HttpRequest.get(requestUrl, params)
        // A null body calls failure, as a parse error or an empty list below does.
        if (body == null) {
            failure()
            return
        }

        try {
            val api = Gson().fromJson(body, APIResponse.MetroEntrance::class.java)
            if (api.station.entrances.isEmpty()) {
                failure()
                return
            }

            success(api.station.entrances)
        }
        catch (_: Exception) {
            failure()
        }
    }
}

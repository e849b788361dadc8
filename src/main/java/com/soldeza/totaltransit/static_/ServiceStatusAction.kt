/*
 * Fetches service alerts for a coordinate from the serviceStatus endpoint and passes the returned
 * status text and alert list to success. There is no failure callback: a null body or any
 * exception while parsing returns without calling anything, so callers hear nothing on error.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.Gson
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.ServiceAlert
import java.util.Locale

class ServiceStatusAction(private val location: GeoCoordinate, private val success: (String, List<ServiceAlert>) -> Unit): () -> Unit {
    override fun invoke() {
        val requestUrl = AppSettings.requestUrl() + "serviceStatus"
        // Uses the same six-decimal, dot-separated format as the other coordinate requests.
        val latitude = String.format(Locale.ENGLISH, "%.6f", location.latitude)
        val longitude = String.format(Locale.ENGLISH, "%.6f", location.longitude)
        val params = mapOf(
            "latitude" to latitude,
            "longitude" to longitude
        )

        val body = HttpRequest.get(requestUrl, params)
        if (body == null) {
            return
        }

        try {
            val api = Gson().fromJson(body, APIResponse.ServiceStatus::class.java)
            success(api.status, api.alerts)
        }
        catch (_: Exception) { }
    }
}

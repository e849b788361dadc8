/*
 * Asks the nearbyRoutes endpoint for routes around a coordinate, sent as six-decimal
 * English-locale text. It passes the reply, flattened by flattenCategories, to success with the
 * echoed requestID. failure takes no argument, so callers get no error message.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Route
import java.util.Locale
import com.google.gson.Gson

class NearbyRoutesRequest(
    private val location: GeoCoordinate,
    private val success: (routes: List<Route>, requestID: String) -> Unit,
    private val requestID: String,
    private val failure: () -> Unit
): () -> Unit {
    override fun invoke() {
        val dataString = HttpRequest.get(
            AppSettings.requestUrl() + "nearbyRoutes",
            mapOf("latitude" to String.format(Locale.ENGLISH, "%.6f", location.latitude), "longitude" to String.format(Locale.ENGLISH, "%.6f", location.longitude))
        ) ?: return failure()

        try {
            // An exception thrown inside success is also caught below, so failure can run after
            // success has already been called.
            val jsonResponse = Gson().fromJson(dataString, APIResponse.NearbyRoutes::class.java)
            // failure runs when there is no response or this block throws.
            success(jsonResponse.flattenCategories(), requestID)
        } catch (e: Exception) {
            failure()
        }
    }
}

/*
 * Searches routes by text near a coordinate through the searchRoutes endpoint, sending the
 * coordinate as six-decimal English-locale text, and passes the results plus the unchanged query
 * to success. failure takes no arguments and runs when no response arrives or when parsing or
 * success throws.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Route
import java.util.Locale
import com.google.gson.Gson

class SearchRoutesRequest(
    private val query: String,
    private val location: GeoCoordinate,
    private val failure: () -> Unit,
    private val success: (searchResults: List<Route> , query: String) -> Unit
): () -> Unit {
    override fun invoke() {
        val dataString = HttpRequest.get(
            AppSettings.requestUrl() + "searchRoutes",
            mapOf("query" to query, "latitude" to String.format(Locale.ENGLISH, "%.6f", location.latitude), "longitude" to String.format(Locale.ENGLISH, "%.6f", location.longitude))
        )

        if (dataString == null) {
            failure()
            return
        }

        try {
            val jsonResponse = Gson().fromJson(dataString, APIResponse.SearchRoutes::class.java)
            // Results are passed on as parsed, so an empty list still counts as success.
            success(jsonResponse.searchResults, query)
        } catch (e: Exception) {
            failure()
        }
    }
}

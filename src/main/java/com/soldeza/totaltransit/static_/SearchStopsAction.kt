/*
 * Sends the search text and a coordinate to the searchStops endpoint and passes the parsed results
 * to success, together with the query that produced them. A missing body or any exception while
 * parsing calls failure instead. All of this, callbacks included, runs on the thread that calls
 * invoke.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.Gson
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.SearchResult
import java.util.Locale

class SearchStopsAction(private val query: String, private val location: GeoCoordinate, private val failure: () -> Unit, private val success: (String, List<SearchResult>) -> Unit): () -> Unit {
    override fun invoke() {
        val requestUrl = AppSettings.requestUrl() + "searchStops"
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and six
        // places round, e.g. 51.5073509 becomes "51.507351".
        val latitude = String.format(Locale.ENGLISH, "%.6f", location.latitude)
        val longitude = String.format(Locale.ENGLISH, "%.6f", location.longitude)
        val params = mapOf(
            "query" to query,
            "latitude" to latitude,
            "longitude" to longitude
        )

        val body = HttpRequest.get(requestUrl, params)
        if (body == null) {
            failure()
            return
        }

        try {
            val api = Gson().fromJson(body, APIResponse.SearchStops::class.java)
            success(query, api.searchResults)
        }
        catch (_: Exception) {
            failure()
        }
    }
}

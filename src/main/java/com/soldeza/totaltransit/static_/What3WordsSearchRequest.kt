/*
 * Callable task that sends a What3Words query with a position to the API and passes the query with
 * its results to success, or a localized network-error message to failure. The given location is
 * used when not null, otherwise the last known device location.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.Gson
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.SearchResult
import java.util.Locale

internal class What3WordsSearchRequest(
    private val loc: GeoCoordinate?,
    private val query: String,
    private val failure: (String) -> Unit,
    private val success: (String, List<SearchResult>) -> Unit
) : () -> Unit {
    override fun invoke() {
        var location = LocationHelper.lastKnownLocation(true)
        if (loc != null) {
            location = loc
        }
        // Locale.ENGLISH keeps a dot as decimal separator whatever the device locale, so 51.5 is
        // sent as "51.500000".
        val response = HttpRequest.get(
            "${AppSettings.requestUrl()}what3WordsSearch",
            mapOf(
                Pair("query", query),
                Pair("latitude", String.format(Locale.ENGLISH,"%.6f", location.latitude)),
                Pair("longitude", String.format(Locale.ENGLISH,"%.6f", location.longitude))
            )
        )

        if (response == null) {
            failure(l10n.text("[network_error]"))
            return
        }
        try {
            val result = Gson().fromJson(response, APIResponse.What3WordsSearch::class.java)
            success(query, result.searchResults)
        } catch (x: Exception) {
            failure(l10n.text("[network_error]"))
        }
    }
}

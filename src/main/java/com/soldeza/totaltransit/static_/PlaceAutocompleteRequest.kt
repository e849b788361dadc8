/*
 * Sends a place search query with a reference coordinate to the placeAutocomplete endpoint. It
 * returns the results to success together with the original query, or a localized network error
 * text to failure. The coordinate comes from loc when given, otherwise from LocationHelper's last
 * known location.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.SearchResult
import java.util.Locale
import com.google.gson.Gson

class PlaceAutocompleteRequest(
    private val loc: GeoCoordinate?,
    private val query: String,
    private val failure: (error: String) -> Unit,
    private val success: (query: String, searchResults: List<SearchResult>) -> Unit
): () -> Unit {
    override fun invoke() {
        // lastKnownLocation is called even when loc is supplied, and loc only overrides its result
        // afterwards.
        var location = LocationHelper.lastKnownLocation(true)
        if (loc != null) {
            location = loc
        }

        val dataString = HttpRequest.get(
            AppSettings.requestUrl() + "placeAutocomplete",
            mapOf("query" to query, "latitude" to String.format(Locale.ENGLISH, "%.6f", location.latitude), "longitude" to String.format(Locale.ENGLISH, "%.6f", location.longitude))
        )

        if (dataString == null) {
            failure(l10n.text("[network_error]"))
            return
        }

        try {
            val jsonResponse = Gson().fromJson(dataString, APIResponse.PlaceAutocomplete::class.java)
            success(query, jsonResponse.searchResults) // Success
        } catch (e: Exception) {
            failure(l10n.text("[network_error]"))
        }
    }
}

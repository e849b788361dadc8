/*
 * Asks the server's ipLocation endpoint for a coordinate and passes it to success, or a localized
 * network error text to failure. Each instance is a no-argument function, so invoking it runs the
 * request and fires the callbacks from inside that call.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.GeoCoordinate
import com.google.gson.Gson

class IpLocationRequest(
    private val failure: (error: String) -> Unit,
    private val success: (location: GeoCoordinate) -> Unit
): () -> Unit {
    override fun invoke() {
        // A null response, a reply without a coordinate, or an exception in the block below
        // reaches failure.
        val dataString = HttpRequest.get(AppSettings.requestUrl() + "ipLocation", mapOf()) ?: return failure(l10n.text("[network_error]"))

        try {
            val jsonResponse = Gson().fromJson(dataString, APIResponse.IPLocation::class.java)
            // The safe call sends a null parse result to failure instead of letting it throw.
            val coordinate = jsonResponse?.coordinate
            if (coordinate != null) {
                success(coordinate)
            } else {
                failure(l10n.text("[network_error]"))
            }
        } catch (e: Exception) {
            failure(l10n.text("[network_error]"))
        }
    }
}

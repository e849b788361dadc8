/*
 * Fetches local information for a coordinate from the local endpoint and hands it to success
 * together with the unchanged requestID. There is no failure callback, so a missing response, a
 * missing payload or a parsing exception ends invoke without calling anything.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.LocalInformationPayload
import java.util.Locale
import com.google.gson.Gson

class LocalRequest(
    private val location: GeoCoordinate,
    private val success: (requestID: String, localInfo: LocalInformationPayload) -> Unit,
    private val requestID: String
): () -> Unit {
    override fun invoke() {
        // Locale.ENGLISH fixes the decimal point and the six decimals, so latitude 51.5074 is sent
        // as 51.507400 whatever the device locale.
        val dataString = HttpRequest.get(
            AppSettings.requestUrl() + "local",
            mapOf("latitude" to String.format(Locale.ENGLISH, "%.6f", location.latitude), "longitude" to String.format(Locale.ENGLISH, "%.6f", location.longitude))
        ) ?: return

        try {
            val jsonResponse = Gson().fromJson(dataString, APIResponse.LocalInformationResponse::class.java)
            if ((jsonResponse.localInformation != null)) {
                success(requestID, jsonResponse.localInformation!!)
            }
        } catch (e: Exception) {

        }
    }
}

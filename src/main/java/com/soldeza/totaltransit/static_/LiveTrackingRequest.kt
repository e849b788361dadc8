/*
 * Requests the live tracking journey for one trip at a stop and reports it to success, or a
 * localized network error text to failure. The four constructor values become the query
 * parameters, with offset sent as its decimal text, and invoking the instance runs the request and
 * the callback.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.LiveTrackingJourney
import com.google.gson.Gson

class LiveTrackingRequest(
    private val stopID: String,
    private val tripID: String,
    private val offset: Int,
    private val vehicleID: String?,
    private val failure: (error: String) -> Unit,
    private val success: (liveTracking: LiveTrackingJourney) -> Unit,
): () -> Unit {
    override fun invoke() {
        val dataString = HttpRequest.get(
            AppSettings.requestUrl() + "track",
            mapOf("stop_id" to stopID, "trip_id" to tripID, "offset" to offset.toString(), "vehicle_id" to vehicleID)
        )

        if (dataString == null) {
            failure(l10n.text("[network_error]"))
            return
        }

        try {
            val liveTrackingResponse = Gson().fromJson(dataString, APIResponse.LiveTracking::class.java)
            // A journey whose points list is empty is reported as a network error, the same as a
            // missing journey.
            if ((liveTrackingResponse.journey != null) && (liveTrackingResponse.journey!!.points.isNotEmpty())) {
                success(liveTrackingResponse.journey!!)
            } else {
                failure(l10n.text("[network_error]"))
            }
        } catch (e: Exception) {
            failure(l10n.text("[network_error]"))
        }
    }
}

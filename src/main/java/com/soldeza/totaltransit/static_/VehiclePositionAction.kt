/*
 * Asks the vehicleLocation endpoint where the vehicle for a trip at a stop is, and passes the
 * parsed vehicle to success. Failure is called for a null body, for any exception while parsing,
 * or for a response without vehicleLocation, which makes the !! throw inside the try.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.Gson
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.Vehicle

class VehiclePositionAction(private val stopId: String, private val tripId: String, private val offset: Int, private val vehicleId: String?, private val failure: () -> Unit, private val success: (Vehicle) -> Unit): () -> Unit {
    override fun invoke() {
        val requestUrl = AppSettings.requestUrl() + "vehicleLocation"
        // vehicleId may be null and is placed in the map as is, and offset is sent as its decimal
        // text.
        val params = mapOf(
            "stop_id" to stopId,
            "trip_id" to tripId,
            "offset" to offset.toString(),
            "vehicle_id" to vehicleId
        )
        val body = HttpRequest.get(requestUrl, params)
        if (body == null) {
            failure()
            return
        }

        try {
            val api = Gson().fromJson<APIResponse.VehicleLocation>(body, APIResponse.VehicleLocation::class.java)
            success(api.vehicleLocation!!)
        }
        catch (_: Exception) {
            failure()
        }
    }
}

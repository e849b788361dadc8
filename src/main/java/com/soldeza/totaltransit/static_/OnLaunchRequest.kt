/*
 * Loads launch settings from the onLaunch endpoint with no query parameters and passes them to
 * success only when the reply carries them. A missing response, absent settings or an exception
 * ends invoke silently.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.LaunchSettingsPayload
import com.google.gson.Gson

class OnLaunchRequest(
    private val success: (settings: LaunchSettingsPayload) -> Unit
): () -> Unit {
    override fun invoke() {
        val dataString = HttpRequest.get(AppSettings.requestUrl() + "onLaunch", mapOf()) ?: return

        try {
            val jsonResponse = Gson().fromJson(dataString, APIResponse.LaunchSettingsResponse::class.java)
            if (jsonResponse.settings != null) {
                success(jsonResponse.settings!!)
            }
        } catch (e: Exception) {

        }
    }
}

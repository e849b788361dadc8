package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.Route
import com.google.gson.Gson

class RouteMapRequest(
    private val route: Route,
    private val failure: (error: String) -> Unit,
    private val success: (response: APIResponse.RouteMap) -> Unit
): () -> Unit {
    override fun invoke() {
        val dataString = HttpRequest.get(
            AppSettings.requestUrl() + "route",
            mapOf("route_id" to route.id)
        ) ?: return failure(l10n.text("[network_error]"))

        try {
            val jsonResponse = Gson().fromJson(dataString, APIResponse.RouteMap::class.java)
            // Only a reply with at least one route pattern reaches success. An empty list, a null
            // response or an exception goes to failure.
            if (jsonResponse.routePatterns.isNotEmpty()) {
                success(jsonResponse)
            } else {
                failure(l10n.text("[network_error]"))
            }
        } catch (e: Exception) {
            failure(l10n.text("[network_error]"))
        }
    }
}

/*
 * Callable task that fetches one What3Words result by ID from the API and hands it to success, or
 * a localized network-error message to failure.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.Gson
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.SearchResult

internal class What3WordsResultRequest(
    private val id: String,
    private val failure: (String) -> Unit,
    private val success: (SearchResult) -> Unit
) : () -> Unit {
    override fun invoke() {
        val response = HttpRequest.get(
            "${AppSettings.requestUrl()}what3WordsResult",
            mapOf(Pair("id", id))
        )

        if (response == null) {
            failure(l10n.text("[network_error]"))
            return
        }
        // A parse error or a null result, which makes !! throw, lands in the catch and reports the
        // same network error.
        try {
            val result = Gson().fromJson(response, APIResponse.What3WordsResult::class.java)
            success(result.result!!)
        } catch (x: Exception) {
            failure(l10n.text("[network_error]"))
        }
    }
}

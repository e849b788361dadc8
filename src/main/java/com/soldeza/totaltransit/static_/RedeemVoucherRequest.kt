package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.UpgradePayload
import com.google.gson.Gson

class RedeemVoucherRequest(
    private val redeemCode: String,
    private val failure: (error: String) -> Unit,
    private val success: (success: Boolean, payload: UpgradePayload) -> Unit
): () -> Unit {
    override fun invoke() {
        // This request uses globalRequestUrl rather than requestUrl.
        val dataString = HttpRequest.get(
            AppSettings.globalRequestUrl + "redeemVoucher",
            mapOf("voucher_code" to redeemCode)
        ) ?: return failure(l10n.text("[network_error]"))

        try {
            val jsonResponse = Gson().fromJson(dataString, APIResponse.VoucherRedeemResponse::class.java)

            // The server's success flag is passed through as given, so success can be called with
            // false. failure runs when no response or no payload arrives, or this block throws.
            if (jsonResponse.payload != null) {
                success(jsonResponse.success, jsonResponse.payload!!)
            } else {
                failure(l10n.text("[network_error]"))
            }
        } catch (e: Exception) {
            failure(l10n.text("[network_error]"))
        }
    }
}

/*
 * Exchanges an upgrade payload for a voucher code by posting it, with the app id, to the
 * globalRequestUrl base instead of the requestUrl() base used by the other actions. A missing
 * body, a missing voucher_code or any exception while parsing all give failure the same localized
 * "[network_error]" message.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.Gson
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.UpgradePayload

class UpgradeVoucherCodeAction(private val payload: UpgradePayload, private val failure: (String) -> Unit, private val success: (String) -> Unit): () -> Unit {
    override fun invoke() {
        val requestUrl = AppSettings.globalRequestUrl + "voucherCode"
        // The payload travels as one parameter holding its Gson JSON text.
        val params = mapOf(
            "app_id" to AppSettings.appID(),
            "payload" to Gson().toJson(payload)
        )
        val body = HttpRequest.post(requestUrl, params)
        if (body == null) {
            failure(l10n.text("[network_error]"))
            return
        }

        try {
            val api = Gson().fromJson(body, APIResponse.VoucherCodeResponse::class.java)
            val voucherCode = api.voucher_code
            if (voucherCode == null) {
                failure(l10n.text("[network_error]"))
                return
            }

            success(voucherCode)
        }
        catch (_: Exception) {
            failure(l10n.text("[network_error]"))
        }
    }
}

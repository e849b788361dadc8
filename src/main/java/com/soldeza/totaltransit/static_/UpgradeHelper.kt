/*
 * Applies a redeemed voucher to local storage and then tells the user the outcome in a dialog.
 * HttpRequest.redeeemVoucher takes two callbacks: the first gets a success flag and the voucher
 * data, and the second runs on a request failure. On success, the stops, places, home and work
 * entries and the premium flag are written through the stop, place and settings helpers before the
 * completion dialog is shown. Each dialog is built inside runOnUiThread, so the callbacks may run
 * on any thread.
 */
package com.soldeza.totaltransit.static_

import android.app.Activity
import androidx.appcompat.app.AlertDialog

class UpgradeHelper {
    companion object {
        fun redeem(redeemCode: String, activity: Activity) {
            // The first lambda handles a response from the server, and the second handles a failed
            // request.
            HttpRequest.redeeemVoucher(redeemCode,
                { success, voucherData ->
                    if (success) {
                        // Stops go in through addNoPrompt, so no confirmation is shown for each
                        // stop.
                        for (p in voucherData.stops) {
                            SavedStopsHelper.addNoPrompt(p)
                        }

                        // Home and work are overwritten only when the voucher carries them, and a
                        // null value leaves the stored entry unchanged.
                        voucherData.home?.let { UserSettings.setObject("saved.places.home", it) }
                        voucherData.work?.let { UserSettings.setObject("saved.places.work", it) }

                        for (p in voucherData.places) {
                            SavedPlacesHelper.add(p)
                        }

                        // The flag is only ever set here, never cleared, so a voucher without
                        // premium does not revoke an earlier purchase.
                        if (voucherData.premium) {
                            UserSettings.setString("premium.purchased", "!")
                        }

                        activity.runOnUiThread {
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle(l10n.text("bx__import_actionbox_completetitle"))
                            builder.setMessage(l10n.text("bx__import_actionbox_completedescription"))
                            builder.setPositiveButton("OK", null)
                            builder.create().show()
                        }
                        // Returning here skips the "no code" dialog below, which is shown only
                        // when success is false.
                        return@redeeemVoucher
                    }

                    activity.runOnUiThread {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(l10n.text("bx__import_actionbox_errornocode"))
                        builder.setPositiveButton("OK", null)
                        builder.create().show()
                    }
                },

                { _ ->
                    activity.runOnUiThread {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(l10n.text("bx__import_actionbox_errornetwork"))
                        builder.setPositiveButton("OK", null)
                        builder.create().show()
                    }
                }
            )
        }
    }
}

/*
 * Shows a bottom sheet with choices for nearby stops, get directions, or cancel. The first two
 * report the choice as the key "nearbyStops" or "getDirections". Cancel only closes the sheet.
 * `show` must set the shared companion fields before `displaySheet` runs, and each call replaces
 * the previous activity and callback.
 */
package com.soldeza.totaltransit.ui

import android.widget.Button
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.soldeza.totaltransit.R

class SearchResultActionSheet {
    companion object {
        lateinit var activity: BaseActivity
        lateinit var callback: ((String) -> Unit)
        lateinit var sheet: BottomSheetDialog

        fun displaySheet() {
            sheet = BottomSheetDialog(activity)
            var view = activity.layoutInflater.inflate(R.layout.actionsheet_search, null)
            sheet.setContentView(view)

            var btnNearbyStops = view.findViewById<LinearLayout>(R.id.btnNearbyStops)
            var btnGetDirections = view.findViewById<LinearLayout>(R.id.btnGetDirections)
            var btnCancel = view.findViewById<Button>(R.id.btnCancel)

            // The callback runs before the sheet is dismissed.
            btnNearbyStops.setOnClickListener {
                callback("nearbyStops")
                sheet.dismiss()
            }
            btnGetDirections.setOnClickListener {
                callback("getDirections")
                sheet.dismiss()
            }
            // Cancel never calls the callback, so callers are not told about it.
            btnCancel.setOnClickListener {
                sheet.dismiss()
            }

            sheet.show()
        }

        fun show(_activity: BaseActivity, _callback: (String) -> Unit) {
            activity = _activity
            callback = _callback

            displaySheet()
        }
    }
}

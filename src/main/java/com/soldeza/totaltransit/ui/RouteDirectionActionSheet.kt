/*
 * Shows a bottom sheet with one row for each route pattern, labelled with that pattern's localized
 * destination, and passes the tapped row's index to a callback. `show` stores the activity,
 * patterns and callback in companion fields, then `displaySheet` builds the sheet from them.
 * Calling `displaySheet` before `show` throws, because the lateinit fields are unset. The fields
 * are shared by every caller, so each `show` replaces the values from the last one.
 */
package com.soldeza.totaltransit.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.RoutePattern
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.static_.setOnClick

class RouteDirectionActionSheet {
    companion object {
        lateinit var activity: BaseActivity
        var routePatterns: List<RoutePattern> = listOf()
        lateinit var callback: ((Int) -> Unit)
        lateinit var sheet: BottomSheetDialog

        fun displaySheet() {
            sheet = BottomSheetDialog(activity)
            var view = activity.layoutInflater.inflate(R.layout.actionsheet_route_directions, null)
            sheet.setContentView(view)

            var vwContent = view.findViewById<LinearLayout>(R.id.vwContent)
            // The index given to the callback is the pattern's position in `routePatterns`, so
            // tapping the third row reports 2. An empty list gives a sheet with no rows.
            for ((index, routePattern) in routePatterns.withIndex()) {
                var tableRow = activity.layoutInflater.inflate(R.layout.tablerow, null)
                var lblTitle = tableRow.findViewById<TextView>(R.id.lblTitle)
                lblTitle.text = l10n.text("[to_x]", routePattern.destination)
                var iconLeft = tableRow.findViewById<ImageView>(R.id.iconLeft)
                // These rows show only a title, so the left icon is hidden.
                iconLeft.visibility = View.GONE
                // Each row's lambda keeps its own index. The callback runs before the sheet is
                // dismissed.
                tableRow.setOnClick {
                    callback(index)
                    sheet.dismiss()
                }
                vwContent.addView(tableRow)
            }

            sheet.show()
        }

        fun show(activity: BaseActivity, routePatterns: List<RoutePattern>, callback: (Int) -> Unit) {
            this.activity = activity
            this.routePatterns = routePatterns
            this.callback = callback
            this.displaySheet()
        }
    }
}

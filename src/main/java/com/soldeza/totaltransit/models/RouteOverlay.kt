/*
 * Pairs a list of polyline strings with an optional colour that uiColor turns into an int.
 */
package com.soldeza.totaltransit.models

import com.soldeza.totaltransit.ui.UIUtils

class RouteOverlay {
    lateinit var id: String
    var color: String? = null
    var polylines: List<String> = listOf()

    fun uiColor(): Int {
        return UIUtils.parseColor(color)
    }
}

/*
 * Holds one transit route's fields and turns its optional hex colour strings into colour ints
 * through UIUtils.parseColor.
 */
package com.soldeza.totaltransit.models

import com.soldeza.totaltransit.ui.UIUtils

class Route {
    lateinit var id: String
    lateinit var name: String
    var shortName: String? = null
    var description: String? = null
    var transitMode: String = "bus"
    var color: String? = null
    var textColor: String? = null
    var icon: String? = null
    var status: String? = null
    var alerts: List<ServiceAlert> = listOf()

    fun formattedName(): String {
        // shortName wins even when it is empty, and name is used only when shortName is null.
        return shortName ?: name
    }

    fun uiColor(): Int {
        return UIUtils.parseColor(color)
    }

    fun uiTextColor(): Int {
        // Unlike uiColor, passes "#FFFFFF" as a second argument to parseColor.
        return UIUtils.parseColor(textColor, "#FFFFFF")
    }
}

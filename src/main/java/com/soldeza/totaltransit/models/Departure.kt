/*
 * Models one departure from a stop, with its route, scheduled and optional expected times,
 * real-time and platform flags and calling points. Helpers pick the display route name and turn
 * colour strings into colour ints.
 */
package com.soldeza.totaltransit.models

import com.soldeza.totaltransit.ui.UIUtils

class Departure {
    var announcementMessage: String? = null
    var color: String? = null
    var destination: String? = null
    var direction: String? = null
    var expectedAt: Timepoint? = null
    lateinit var id: String
    var isRealTime = false
    lateinit var routeID: String
    lateinit var routeName: String
    /**
     * DepartureBoard.getAllDepartures reads this for every departure, so it must be set first.
     */
    lateinit var scheduledFor: Timepoint
    var shortRouteName: String? = null
    var status: String? = null
    var textColor: String? = null
    var transitMode = "bus"
    lateinit var tripID: String
    var vehicleID: String? = null
    var shouldShowAlertIcon = false
    var callingPoints = emptyList<CallingPoint>()

    var occupancyStatus: String? = null

    var realTimeOffset = 0

    var platformName: String? = null
    var platformConfirmed: Boolean = false

    /**
     * Uses routeName only when shortRouteName is null.
     */
    fun formattedRouteName(): String {
        return shortRouteName ?: routeName
    }

    /**
     * Gives UIUtils.parseColor no fallback string, unlike uiTextColor, which falls back to white.
     */
    fun uiColor(): Int {
        return UIUtils.parseColor(color)
    }

    fun uiTextColor(): Int {
        return UIUtils.parseColor(textColor, "#FFFFFF")
    }
}

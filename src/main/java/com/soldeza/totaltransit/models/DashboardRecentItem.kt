/*
 * Records a recent dashboard entry, where any of place, route, stop or trip may be null.
 */
package com.soldeza.totaltransit.models

import java.util.Date

class DashboardRecentItem {
    lateinit var id: String
    lateinit var title: String
    lateinit var category: String

    var created: Date? = null
    var place: Placemark? = null
    var route: Route? = null
    var stop: StopPoint? = null
    var trip: Trip? = null
}

/*
 * Describes one tracked trip: its route and trip IDs, past and future polylines, progress, stops
 * and alerts.
 */
package com.soldeza.totaltransit.models

class LiveTrackingJourney {
    /**
     * Reading a lateinit field before it is assigned throws.
     */
    lateinit var routeName:String
    lateinit var routeID:String
    var destination:String = ""
    lateinit var tripID:String
    var pastPolyline:String? = null
    var futurePolyline:String? = null
    var percentageTravelled:Int? = null
    var duration:TimeDuration? = null
    var points:List<LiveTrackingPoint> = listOf()

    var alerts:List<ServiceAlert> = listOf()
}

/*
 * Records one stop on a tracked trip with its scheduled and optional expected time. All status
 * flags default to false.
 */
package com.soldeza.totaltransit.models

class LiveTrackingPoint {
    lateinit var departureID:String
    lateinit var stopPoint:StopPoint
    lateinit var scheduledFor:Timepoint
    var expectedAt:Timepoint? = null
    var isDelayed:Boolean = false
    var hasPassed:Boolean = false
    var isCurrentStop:Boolean = false
    var isCancelled:Boolean = false
    var announcementMessage:String? = null
}

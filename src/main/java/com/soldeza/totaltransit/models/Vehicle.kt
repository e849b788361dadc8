/*
 * One vehicle's position and identity; coordinate and id must be assigned, others default to null,
 * false or bus.
 */
package com.soldeza.totaltransit.models

class Vehicle {
    lateinit var coordinate: GeoCoordinate
    lateinit var id: String
    var lastUpdated: Timepoint? = null
    var label: String? = null
    var tripID: String? = null
    var  isRealTime = false
    var  isApproximate = false
    var  status: String? = null
    var  transitMode = "bus"
}

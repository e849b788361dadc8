/*
 * A stop with its coordinate and serving routes; transitMode defaults to "bus" and the optional
 * fields default to null.
 */
package com.soldeza.totaltransit.models

class StopPoint {
    lateinit var id: String
    lateinit var name: String
    var stopCode: String? = null
    var bearing: String? = null
    var indicator: String? = null
    var transitMode: String = "bus"
    var icon: String? = null
    lateinit var coordinate: GeoCoordinate
    var routes: List<Route> = listOf()
}

/*
 * One pattern of a route: its stops, required destination and polyline, plus optional direction
 * and origin.
 */
package com.soldeza.totaltransit.models

class RoutePattern {
    lateinit var id: String
    var direction: String? = null
    var origin: String? = null
    lateinit var destination: String
    var stops: List<StopPoint> = listOf()
    lateinit var polyline: String
}

/*
 * Describes the transit part of a leg: start and finish stops, route and alternatives; every list
 * field defaults to empty, never null.
 */
package com.soldeza.totaltransit.models

class TripLegTransitDetails {
    var alerts: List<ServiceAlert> = emptyList()
    lateinit var destination: String
    var departures: List<Departure> = emptyList()
    lateinit var finishStop: StopPoint
    var intermediateStops: List<StopPoint> = emptyList()
    var numberOfStops: Int = 0
    lateinit var startStop: StopPoint
    lateinit var route: Route
    var alternativeRoutes: List<Route> = emptyList()
    var routePatterns: List<String> = emptyList()

}

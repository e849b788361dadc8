/*
 * Holds one leg of a trip: start and finish points, bounds, polyline and duration, with optional
 * transit details or walking steps.
 */
package com.soldeza.totaltransit.models

class TripLeg {
    lateinit var bounds: GeoBounds
    var distance: Int = 0
    lateinit var duration: TimeDuration
    lateinit var finish: TripPoint
    var instructions: String? = null
    lateinit var mode: String
    lateinit var polyline: String
    lateinit var start: TripPoint
    var transitDetails: TripLegTransitDetails? = null
    var walkingInstructions: List<TripWalkingStepInstruction>? = null
}

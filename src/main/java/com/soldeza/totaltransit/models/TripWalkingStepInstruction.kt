/*
 * One walking step of a leg, with path, bounds and duration; description and icon may be null.
 */
package com.soldeza.totaltransit.models

class TripWalkingStepInstruction {
    lateinit var bounds: GeoBounds
    var description: String? = null
    var distance: Int = 0
    lateinit var duration: TimeDuration
    lateinit var finish: GeoCoordinate
    var icon: String? = null
    lateinit var polyline: String
    lateinit var start: GeoCoordinate
}

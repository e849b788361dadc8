/*
 * A planned journey made of legs, with its ends, duration, bounds and fare.
 */
package com.soldeza.totaltransit.models

class Trip {
    lateinit var id: String
    var savedName: String? = null
    var fare: String? = null
    lateinit var duration: TimeDuration
    lateinit var start: TripPoint
    lateinit var finish: TripPoint
    var legs: List<TripLeg> = listOf()
    lateinit var bounds: GeoBounds

    fun numberOfTransfers(): Int {
        // Three transit legs give two transfers, and a trip with no transit legs gives -1.
        return this.legs.filter { it.mode == "transit" }.size - 1
    }
}

/*
 * Pairs a stop with one of its departures and an expiry date; the empty constructor leaves every
 * lateinit field unset until assigned.
 */
package com.soldeza.totaltransit.models

import org.joda.time.DateTime
import java.util.Date

class SavedLiveTracker {
    lateinit var id: String
    lateinit var stop: StopPoint
    lateinit var departure: Departure
    lateinit var expiryDate: Date

    constructor()

    constructor(stop: StopPoint, departure: Departure) {
        // The tracker takes the departure's id as its own.
        this.id = departure.id
        // Expiry is two hours after the moment of construction.
        this.expiryDate = DateTime.now().plusHours(2).toDate()
        this.stop = stop
        this.departure = departure
    }
}

/*
 * A titled group of departures that can be marked as highlighted.
 */
package com.soldeza.totaltransit.models

class TimetableSection {
    var isHighlighted: Boolean = false
    lateinit var title: String
    var departures: List<Departure> = listOf()
}

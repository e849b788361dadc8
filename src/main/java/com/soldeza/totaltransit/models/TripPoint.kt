/*
 * Named coordinate and time; each field throws if read before being set.
 */
package com.soldeza.totaltransit.models

class TripPoint {
    lateinit var coordinate: GeoCoordinate
    lateinit var name: String
    lateinit var time: Timepoint
}

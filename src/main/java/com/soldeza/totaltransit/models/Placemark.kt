/*
 * Names a place at a coordinate with an optional address and locality.
 */
package com.soldeza.totaltransit.models

import java.util.UUID

class Placemark {
    lateinit var id:String

    constructor(name:String, coord:GeoCoordinate) {
        // Gives each new placemark a random UUID as its ID.
        id = UUID.randomUUID().toString()

        this.name = name
        this.coordinate = coord
    }

    /**
     * Leaves id, name and coordinate unassigned until they are set.
     */
    constructor()

    lateinit var name:String
    var address:String? = null
    var locality:String? = null

    lateinit var coordinate:GeoCoordinate
}

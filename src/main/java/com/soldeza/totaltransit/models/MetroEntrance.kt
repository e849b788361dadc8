/*
 * Describes one named entrance with an optional subtitle and a required coordinate.
 */
package com.soldeza.totaltransit.models

class MetroEntrance {
    lateinit var name:String
    var subtitle:String? = null
    lateinit var coordinate:GeoCoordinate
}

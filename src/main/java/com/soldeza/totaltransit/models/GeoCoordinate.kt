/*
 * Holds a mutable latitude and longitude pair and converts it to Maps types. It can also make a
 * randomly shifted copy or a square region centred on the point.
 */
package com.soldeza.totaltransit.models

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import com.google.maps.android.SphericalUtil

import kotlin.math.sqrt

class GeoCoordinate constructor(
    var latitude:Double = 0.0,
    var longitude:Double = 0.0
) {
    constructor(latlng:LatLng) : this(latlng.latitude,latlng.longitude)

    // Shifts both coordinates by the same random offset of up to 0.01 degrees
    fun anonymized(): GeoCoordinate {
        // For example, an offset of 2500 moves 51.5 to 51.5025. The offset is never negative, so
        // the shift only increases both values.
        val randomOffset = (0..10000).random()
        return GeoCoordinate(((latitude * 1000000) + randomOffset) / 1000000, ((longitude * 1000000) + randomOffset) / 1000000)
    }

    fun latLng():LatLng {
        return LatLng(latitude, longitude)
    }

    /**
     * Moves radius times root two along the 225 and 45 degree diagonals. This puts each corner one
     * radius south and west, or north and east, of the centre. With the default of 1800 m, each
     * diagonal is about 2546 m.
     */
    fun toRegion(radiusInMeters:Double=1800.0):LatLngBounds{
        val latlng = latLng()
        return LatLngBounds(
            SphericalUtil.computeOffset(latlng, radiusInMeters * sqrt(2.0), 225.0),
            SphericalUtil.computeOffset(latlng, radiusInMeters * sqrt(2.0), 45.0)
        )
    }
}

/*
 * Grows a latitude and longitude box one point at a time and turns it into a Maps LatLngBounds.
 * Both corners start inverted, so the first add collapses the box onto that point and each later
 * point only widens it.
 */
package com.soldeza.totaltransit.models

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class GeoBounds {
    /**
     * Starts at the lowest latitude and highest longitude so any real point replaces both values.
     */
    var northwest: GeoCoordinate = GeoCoordinate(-90.0, 180.0)
    var southeast: GeoCoordinate = GeoCoordinate(90.0, -180.0)

    /**
     * For example, adding (51.5, -0.1) and then (51.4, 0.1) leaves northwest at (51.5, -0.1) and
     * southeast at (51.4, 0.1).
     */
    fun add(loc: GeoCoordinate) {
        if (loc.latitude > northwest.latitude) {
            northwest.latitude = loc.latitude
        }
        if (loc.longitude < northwest.longitude) {
            northwest.longitude = loc.longitude
        }
        if (loc.latitude < southeast.latitude) {
            southeast.latitude = loc.latitude
        }
        if (loc.longitude > southeast.longitude) {
            southeast.longitude = loc.longitude
        }
    }

    /**
     * Builds the southwest corner from the southeast latitude and the northwest longitude, and the
     * northeast corner from the other two values. Call add at least once before this.
     */
    fun getLatLngBounds(): LatLngBounds {
        return LatLngBounds(
            LatLng(
                southeast.latitude,
                northwest.longitude
            ), LatLng(
                northwest.latitude,
                southeast.longitude
            )
        )
    }
}

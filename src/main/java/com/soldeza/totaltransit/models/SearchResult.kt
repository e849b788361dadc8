/*
 * Wraps one search hit that comes from free text with a coordinate, from a stop point or from a
 * placemark, and each constructor sets category to mark the source. fromCurrentLocation overwrites
 * an instance in place with the location held in Global. toPlacemark turns any result back into a
 * Placemark.
 */
package com.soldeza.totaltransit.models

import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.l10n
import java.util.UUID

class SearchResult {
    var placemark: Placemark? = null
    var stopPoint: StopPoint? = null
    /**
     * The no-argument constructor keeps this "search" default, and its lateinit fields stay unset
     * until assigned.
     */
    var category: String = "search"
    lateinit var id: String
    lateinit var title: String
    var subtitle: String? = null
    lateinit var coordinate: GeoCoordinate
    var highlightRanges: List<HighlightTextRange> = listOf()

    constructor(title: String, coordinate: GeoCoordinate) {
        category = "search"
        // Free-text results get a fresh random UUID as their id.
        this.id = UUID.randomUUID().toString()
        this.title = title
        this.coordinate = coordinate
    }

    constructor(stop: StopPoint) {
        category = "stopPoint"
        this.id = stop.id
        this.title = stop.name
        this.coordinate = stop.coordinate
        this.stopPoint = stop
    }

    constructor(placemark: Placemark) {
        category = "placemark"
        this.id = placemark.id
        this.title = placemark.name
        this.subtitle = placemark.address
        this.coordinate = placemark.coordinate
        this.placemark = placemark
    }

    constructor()

    fun fromCurrentLocation(): SearchResult {
        // With no known location the result comes back unchanged, so an empty-constructed result
        // would still have unset fields.
        if (Global.currentLocation == null) { return this }
        this.id = "userLocation"
        this.category = "userLocation"
        this.title = l10n.text("[my_location]")
        this.subtitle = Global.currentLocation!!.address
        this.coordinate = Global.currentLocation!!.coordinate
        return this
    }

    fun toPlacemark(): Placemark {
        // An existing placemark is returned as is; otherwise a new one is built from id, title,
        // subtitle and coordinate.
        return this.placemark ?: Placemark().apply {
            this.id = this@SearchResult.id
            this.name = this@SearchResult.title
            this.address = this@SearchResult.subtitle
            this.coordinate = this@SearchResult.coordinate
        }
    }
}

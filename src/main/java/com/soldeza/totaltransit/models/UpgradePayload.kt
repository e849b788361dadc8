/*
 * Bundles saved home, work, places, stops and a premium flag; version defaults to 5.0.
 */
package com.soldeza.totaltransit.models

class UpgradePayload {
    var home: Placemark? = null
    var work: Placemark? = null
    var places: List<Placemark> = emptyList()
    var stops: List<StopPoint> = emptyList()
    var premium = false
    var version = "5.0"
}

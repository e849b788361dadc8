/*
 * Groups the departures shown under one titled section with the routes it lists.
 */
package com.soldeza.totaltransit.models


class DepartureBoardSection {
    lateinit var id:String
    var title:String? = null

    var routesToDisplay: List<Route> = listOf()
    var departures:MutableList<Departure> = mutableListOf()
}

/*
 * Groups a list of routes under an id and name.
 */
package com.soldeza.totaltransit.models

class RouteCategory {
    lateinit var id: String
    lateinit var name: String
    var routes: List<Route> = listOf()
}

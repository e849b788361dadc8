/*
 * A service alert with a numeric severity, optional posted and updated times, and affected routes.
 */
package com.soldeza.totaltransit.models

class ServiceAlert {
    lateinit var id: String
    var severity: Int = 0
    lateinit var title: String
    var summary: String? = null
    var posted: Timepoint? = null
    var updated: Timepoint? = null
    var affectedRoutes: List<Route> = listOf()
}

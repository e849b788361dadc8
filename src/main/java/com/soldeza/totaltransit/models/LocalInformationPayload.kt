/*
 * Groups local data: alert status, notices, route overlays, offline maps and agencies, each list
 * empty by default.
 */
package com.soldeza.totaltransit.models

class LocalInformationPayload  {
    var status: AlertStatus? = null
    var notices: List<LocalNotice> = listOf()
    var routeOverlays: List<RouteOverlay> = listOf()
    var offlineMaps:List<OfflineMap> = listOf()

    var agencies:List<AgencyInformation> = listOf()
}

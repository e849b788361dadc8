/*
 * Groups one nested holder class per response shape, each with mutable properties that start as
 * empty lists, null, or lateinit values that must be assigned before being read. Only NearbyRoutes
 * adds behaviour, flattening its categories into a single route list.
 */
package com.soldeza.totaltransit.models

class APIResponse {

    class NearbyStops {
        var stops = emptyList<StopPoint>()
    }

    class SearchStops {
        var searchResults = emptyList<SearchResult>()
    }

    class Departures {
        /**
         * Reading departureBoard before it is assigned throws
         * UninitializedPropertyAccessException, unlike the list properties that default to empty.
         */
        lateinit var departureBoard: DepartureBoard
    }

    class DeparturesForTripLeg {
        var departures = emptyList<Departure>()
    }

    class LiveTracking {
        var journey: LiveTrackingJourney? = null
    }

    class VehicleLocation {
        var vehicleLocation: Vehicle? = null
    }

    class VehiclesOnRoute {
        var vehicles = emptyList<Vehicle>()
    }

    class Timetable {
        var sections = emptyList<TimetableSection>()
    }

    class PlanTrip {
        var provider: String? = null
        var trips = emptyList<Trip>()
    }

    class Share {
        /**
         * Both trip and url are lateinit, so each must be set before it is read.
         */
        lateinit var trip: Trip
        lateinit var url: String
    }

    class PlaceAutocomplete {
        var searchResults = emptyList<SearchResult>()
    }

    class LocalInformationResponse {
        var localInformation : LocalInformationPayload? = null
    }

    class LaunchSettingsResponse {
        var settings: LaunchSettingsPayload? = null
    }

    class NearbyRoutes {
        var categories = emptyList<RouteCategory>()

        /**
         * Joins each category's routes in category order and keeps duplicates, so categories with
         * 2 and 3 routes give 5 routes, and no categories give an empty list.
         */
        fun flattenCategories(): List<Route> {
            val routes = mutableListOf<Route>()

            categories.forEach {
                routes.addAll(it.routes)
            }

            return routes
        }
    }

    class SearchRoutes {
        var searchResults = emptyList<Route>()
    }

    class What3WordsSearch {
        var searchResults = emptyList<SearchResult>()
    }

    class RouteMap {
        lateinit var route: Route
        var routePatterns = emptyList<RoutePattern>()
    }

    class What3WordsResult {
        var result: SearchResult? = null
    }

    class IPLocation {
        var coordinate: GeoCoordinate? = null
        var city: String? = null
    }

    class ServiceStatus {
        var alerts = emptyList<ServiceAlert>()
        lateinit var status: String
    }

    class AlertsForRoutes {
        var routes = emptyList<Route>()
    }

    class VoucherCodeResponse {
        var voucher_code: String? = null
    }

    class VoucherRedeemResponse {
        var payload: UpgradePayload? = null
        /**
         * Stays false unless assigned.
         */
        var success = false
    }

    class MetroEntrance {
        lateinit var station: MetroEntranceStation
    }
}

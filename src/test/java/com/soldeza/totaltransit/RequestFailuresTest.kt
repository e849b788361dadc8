/*
 * Runs each request class and HttpRequest helper against three server settings and compares a log
 * of the callbacks that fired. Every callback appends to got through f, f0 or ok, so each outcome
 * string is the request's name followed by what its callbacks recorded, or nothing when none
 * fired. outcomes sets the totaltransit.server system property before each call, and the first
 * test restores the original value in finally. The second test checks that empty answers, and
 * options that exclude the available routes, reach the failure callback.
 */
package com.soldeza.totaltransit

import backend.Backend
import com.google.gson.Gson
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.Route
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.models.UpgradePayload
import com.soldeza.totaltransit.static_.*
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Date

/** Job 16: each request on a good answer, no body (server setting aimed where all is 404), an answer without its content (tracker path). */
@RunWith(AppTestRunner::class)
class RequestFailuresTest {
    /**
     * Shared record of callback calls, cleared before each request. Entries start with fail or ok,
     * so the outcome lists show which path ran.
     */
    private val got = mutableListOf<String>()
    /**
     * Failure callbacks with and without a message; the bare one records just "fail".
     */
    private val f: (String) -> Unit = { got += "fail:$it" }
    private val f0: () -> Unit = { got += "fail" }
    private fun ok(v: Any?) { got += "ok:$v" }

    private val here = AppSettings.defaultLocation
    /**
     * A coordinate that, in the second test, yields no station entrances and no trips.
     */
    private val nowhere = GeoCoordinate(51.4428, -0.2749)
    private fun stop(id: String) = Gson().fromJson("""{"id":"$id","name":"$id"}""", StopPoint::class.java)
    private fun place(name: String, lat: Double, lon: Double) = Placemark(name, GeoCoordinate(lat, lon))
    private val palace = place("Palace", 51.5014, -0.1419)
    private val stPauls = place("St Pauls", 51.5138, -0.0984)
    private val now = System.currentTimeMillis() / 1000
    /**
     * The last field is a Unix time in seconds, 600 s before now.
     */
    private val trip = "bus-11|bus-11-0|" + (now - 600)

    /**
     * Each entry pairs a name with a call that builds the request and invokes it. ok receives a
     * compact value from the response, such as a count, an id or a flag, so a good answer is
     * recognised by its content.
     */
    private val requests: List<Pair<String, () -> Unit>> = listOf(
        "ipLocation" to { IpLocationRequest(f) { ok(listOf(it.latitude, it.longitude) == Backend.data.city.c.toList()) }() },
        "liveTracking" to { LiveTrackingRequest("bus-aldwych", trip, 3, null, f) { ok(it.points.size) }() },
        "local" to { LocalRequest(here, { id, p -> ok(id + p.agencies.size) }, "req")() },
        "nearbyRoutes" to { NearbyRoutesRequest(here, { r, id -> ok(id + r.size) }, "req", f0)() },
        "nearbyStops" to { NearbyStopsRequest(GeoCoordinate(51.5079, -0.0985)) { ok(it.firstOrNull()?.id) }() },
        "onLaunch" to { OnLaunchRequest { ok(it.upgradeNoticeID != null) }() },
        "placeAutocomplete" to { PlaceAutocompleteRequest(here, "tate", f) { q, r -> ok(q + r.map { it.title }) }() },
        "redeemVoucher" to { RedeemVoucherRequest("UNKNOWN", f) { s, p -> ok("$s ${p.stops.size}") }() },
        "routeMap" to { RouteMapRequest(Gson().fromJson("""{"id":"tube-jubilee","name":"Jubilee"}""", Route::class.java), f) { ok(it.routePatterns.map { p -> p.destination }) }() },
        "searchRoutes" to { SearchRoutesRequest("bak", here, f0) { r, q -> ok(q + r.map { it.name }) }() },
        "searchStops" to { SearchStopsAction("waterloo", here, f0) { q, r -> ok(q + r.size) }() },
        "serviceStatus" to { ServiceStatusAction(here) { s, a -> ok(s + a.size) }() },
        "stationEntrances" to { StationEntrancesAction(GeoCoordinate(51.515, -0.1415), f0) { ok(it.size) }() },
        "timetable" to { TimetableAction(stop("pier-bankside"), Date(), f0) { ok(it.size) }() },
        "trips" to { TripsAction(Date(), "depart", palace, stPauls, f) { ok(it[0].legs[1].transitDetails!!.route.name + (it[0].start.time.unixTime >= now)) }() },
        "voucherCode" to { UpgradeVoucherCodeAction(UpgradePayload(), f) { ok(it.length) }() },
        "vehiclePosition" to { VehiclePositionAction("bus-aldwych", trip, 3, "v-7", f0) { ok(it.id) }() },
        "what3WordsResult" to { What3WordsResultRequest("daring.lion.race", f) { ok(it.title) }() },
        "what3WordsSearch" to { What3WordsSearchRequest(here, "table.lamp.spo", f) { q, r -> ok(q + r.map { it.title }) }() },
        "alertsForRoutes" to { HttpRequest.alertsForRoutes(listOf(Gson().fromJson("""{"id":"bus-11"}""", Route::class.java)), { ok(it.map { r -> r.id }) }, f0) },
        "departures" to { HttpRequest.departures(stop("rail-london-bridge"), { ok(it.stopPoint.id) }, f) },
        "departuresForTripLeg" to { HttpRequest.departuresForTripLeg("bus-trafalgar-sq", "bus-st-pauls", listOf("11"), "", listOf(), DateTime(), { ok(it.size) }, f) }
    )

    /**
     * Sets the server property before every call so each request runs against the given server.
     */
    private fun outcomes(server: String) = requests.map { (name, call) ->
        System.setProperty("totaltransit.server", server)
        got.clear()
        call()
        // These three calls are awaited until a callback records; the others are read as soon as
        // the call returns.
        if (name in listOf("alertsForRoutes", "departures", "departuresForTripLeg")) TestSupport.waitFor(name) { got.isNotEmpty() }
        "$name " + got.joinToString()
    }

    @Test
    fun eachRequestEndsInItsDocumentedCallback() {
        TestSupport.appReady()
        val server = System.getProperty("totaltransit.server")
        // The failure text shared by requests that report a network error.
        val net = "fail:" + l10n.text("[network_error]")
        try {
            // Against the server itself, every request takes its success path.
            assertEquals(listOf("ipLocation ok:true", "liveTracking ok:5", "local ok:req3", "nearbyRoutes ok:req6",
                "nearbyStops ok:pier-bankside", "onLaunch ok:true", "placeAutocomplete ok:tate[Tate Modern]", "redeemVoucher ok:false 0",
                "routeMap ok:[London Bridge Underground Station, Westminster Underground Station]", "searchRoutes ok:bak[139, Bakerloo]",
                "searchStops ok:waterloo2", "serviceStatus ok:severe3", "stationEntrances ok:3", "timetable ok:2", "trips ok:11true",
                "voucherCode ok:8", "vehiclePosition ok:v-7", "what3WordsResult ok:///daring.lion.race",
                "what3WordsSearch ok:table.lamp.spo[///table.lamp.spoon]", "alertsForRoutes ok:[bus-11]", "departures ok:rail-london-bridge",
                "departuresForTripLeg ok:5"), outcomes(server))
            // With /# appended there is no body, and outcomes split into network_error, a bare
            // fail, or no callback at all (local, nearbyStops, onLaunch, serviceStatus).
            assertEquals(listOf("ipLocation $net", "liveTracking $net", "local ", "nearbyRoutes fail", "nearbyStops ", "onLaunch ",
                "placeAutocomplete $net", "redeemVoucher $net", "routeMap $net", "searchRoutes fail", "searchStops fail", "serviceStatus ",
                "stationEntrances fail", "timetable fail", "trips $net", "voucherCode $net", "vehiclePosition fail", "what3WordsResult $net",
                "what3WordsSearch $net", "alertsForRoutes fail", "departures $net", "departuresForTripLeg $net"), outcomes("$server/#"))
            // Under /tracker the answer lacks the expected content. List requests succeed empty
            // (for example req0, bak[], waterloo0), nearbyStops gives null, and trips fails with
            // No trips found. The rest match the no-body case.
            assertEquals(listOf("ipLocation $net", "liveTracking $net", "local ", "nearbyRoutes ok:req0", "nearbyStops ok:null",
                "onLaunch ", "placeAutocomplete ok:tate[]", "redeemVoucher $net", "routeMap $net", "searchRoutes ok:bak[]",
                "searchStops ok:waterloo0", "serviceStatus ", "stationEntrances fail", "timetable fail", "trips fail:No trips found.",
                "voucherCode $net", "vehiclePosition fail", "what3WordsResult $net", "what3WordsSearch ok:table.lamp.spo[]",
                "alertsForRoutes ok:[]", "departures $net", "departuresForTripLeg $net"), outcomes("$server/tracker"))
        } finally {
            System.setProperty("totaltransit.server", server)
        }
    }

    @Test
    fun emptyAnswersAndSentOptionsReachFailure() {
        TestSupport.appReady()
        StationEntrancesAction(nowhere, f0) { ok(it) }()
        // A start at nowhere gives an empty trip list, which reaches the failure callback as
        // no_trips rather than the success callback.
        TripsAction(Date(), "depart", place("Park", nowhere.latitude, nowhere.longitude), stPauls, f) { ok(it) }()
        // With only train and metro allowed, the Palace to St Pauls trip, served by bus 11 in the
        // first test, finds no trips.
        TripOptionsHelper.setTravelModes(mutableListOf("train", "metro"))
        TripsAction(Date(), "depart", palace, stPauls, f) { ok(it) }()
        HttpRequest.departuresForTripLeg("bus-trafalgar-sq", "bus-st-pauls", listOf("139"), "", listOf(), DateTime(), { ok(it) }, f)
        // The four calls are not awaited one by one; this wait lasts until all four have recorded.
        TestSupport.waitFor("trip leg") { got.size == 4 }
        val none = "fail:" + l10n.text("[no_trips]")
        assertEquals(listOf("fail", none, none, "fail:" + l10n.text("[network_error]")), got)
    }
}

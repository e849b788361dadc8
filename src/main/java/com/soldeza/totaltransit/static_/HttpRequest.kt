/*
 * Sends the app's requests to its backend over HTTP and hands back the decoded results. The
 * synchronous get and post build an OkHttp request with default locale and timezone fields, app
 * headers and an hourly key. They return the response body as a string, or null on a non-200
 * status or any exception. The inline async wrappers start a new thread, call get, decode the JSON
 * with Gson into an APIResponse type and invoke success or failure on that background thread. The
 * remaining wrappers pass a prebuilt request object to thread as its block.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.Gson
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.models.DepartureBoard
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.LaunchSettingsPayload
import com.soldeza.totaltransit.models.LiveTrackingJourney
import com.soldeza.totaltransit.models.LocalInformationPayload
import com.soldeza.totaltransit.models.MetroEntrance
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.Route
import com.soldeza.totaltransit.models.SearchResult
import com.soldeza.totaltransit.models.ServiceAlert
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.models.TimetableSection
import com.soldeza.totaltransit.models.Trip
import com.soldeza.totaltransit.models.UpgradePayload
import com.soldeza.totaltransit.models.Vehicle
import okio.ByteString.Companion.encodeUtf8
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HttpRequest {

    /**
     * Every member lives in the companion, so callers use HttpRequest.get, HttpRequest.departures
     * and so on without creating an instance.
     */
    companion object {

        // calculate the API key from the secret and the current hour
        private fun apiKey(): String {
            // The date suffix is ten digits, from the year down to the hour in the device's
            // default time zone, so the key changes once an hour and is recomputed on every
            // request.
            val string = "YOUR_API_SECRET" + SimpleDateFormat("yyyyMMddHH").format(Date())
            // Returns the MD5 digest of the UTF-8 bytes as lowercase hex, always 32 characters.
            return string.encodeUtf8().md5().hex()
        }

        // get routes with alerts from given routes
        fun alertsForRoutes(routes: List<Route>, success: (List<Route>) -> Unit, failure: () -> Unit) {
            // Runs on a new thread because get blocks on network I/O. Both callbacks are therefore
            // invoked off the calling thread.
            thread {
                val routeIDs = routes.map { route -> route.id }
                // The route ids are joined with commas into one query value, so routes with ids
                // "a" and "b" are sent as routes=a,b.
                val result = HttpRequest.get(AppSettings.requestUrl() + "alertsForRoutes", mapOf("routes" to routeIDs.joinToString(",")))
                // A null result covers every transport failure, including non-200 status, missing
                // body and exceptions, so the caller only learns that the request failed.
                if (result == null) {
                    failure()
                    return@thread
                }

                // Malformed JSON or a missing field that makes fromJson throw is reported as the
                // same failure as a network error.
                try {
                    val decoded = Gson().fromJson<APIResponse.AlertsForRoutes>(result, APIResponse.AlertsForRoutes::class.java)
                    success(decoded.routes)
                }
                catch (e: Exception) {
                    failure()
                }
            }
        }

        fun departures(stop: StopPoint, success: (DepartureBoard) -> Unit, failure: (String) -> Unit, showArrivals: Boolean = false) {
            thread {
                // With showArrivals true the request is sent with mode=arrivals; the default false
                // sends mode=departures.
                val mode = if (showArrivals) "arrivals" else "departures"
                val result = HttpRequest.get(AppSettings.requestUrl() + "departures", mapOf("stop_id" to stop.id, "mode" to mode))
                if (result == null) {
                    // Network and decoding failures both pass the same localized message from the
                    // [network_error] key to the caller.
                    failure(l10n.text("[network_error]"))
                    return@thread
                }

                try {
                    val decoded = Gson().fromJson<APIResponse.Departures>(result, APIResponse.Departures::class.java)
                    success(decoded.departureBoard)
                }
                catch (e: Exception) {
                    failure(l10n.text("[network_error]"))
                }
            }
        }

        // request departures for a trip leg
        fun departuresForTripLeg(originStopID: String, destinationStopID: String, routeNames: List<String>, destination: String, routePatterns: List<String>, startTime: DateTime, success: (List<Departure>) -> Unit, failure: (String) -> Unit) {
            thread {
                // Converting to UTC before toString makes Joda print an ISO-8601 value ending in
                // Z. For example, 10:00 at offset +02:00 is sent as 08:00Z.
                val startTimeValue = startTime.withZone(DateTimeZone.UTC)
                val result = HttpRequest.get(AppSettings.requestUrl() + "departures", mapOf(
                    "origin_stop_id" to originStopID,
                    "destination_stop_id" to destinationStopID,
                    "route_names" to routeNames.joinToString(","),
                    "destination" to destination,
                    "route_patterns" to routePatterns.joinToString(","),
                    "start_time" to startTimeValue.toString()
                ))
                if (result == null) {
                    failure(l10n.text("[network_error]"))
                    return@thread
                }

                try {
                    val decoded = Gson().fromJson<APIResponse.DeparturesForTripLeg>(result, APIResponse.DeparturesForTripLeg::class.java)
                    // A board with no departures is reported through failure with the network
                    // error text, so success always receives at least one departure.
                    if (decoded.departures.isEmpty()) {
                        failure(l10n.text("[network_error]"))
                        return@thread
                    }

                    success(decoded.departures)
                }
                catch (e: Exception) {
                    failure(l10n.text("[network_error]"))
                }
            }
        }

        // GET request
        fun get(url: String, params: Map<String, String?>): String? {
            // Builds a new client with 15-second connect and read timeouts on every call, so no
            // client is reused between requests.
            val httpClient = OkHttpClient().newBuilder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
            // The URL is parsed before the try block below, so a string that toHttpUrlOrNull
            // cannot parse throws to the caller instead of returning null.
            val urlBuilder = url.toHttpUrlOrNull()!!.newBuilder()
            for (param in params)
            {
                if (param.value == null) {
                    // A null value is still sent, as the literal text "null"; for example, ("q" to
                    // null) becomes q=null in the query.
                    urlBuilder.addQueryParameter(param.key, "null")
                    continue
                }

                urlBuilder.addQueryParameter(param.key, param.value)
            }

            // Every GET carries the device's timezone id and locale both as query parameters and
            // again as headers below.
            urlBuilder.addQueryParameter("timezone", Calendar.getInstance().timeZone.id)
            urlBuilder.addQueryParameter("locale", AppSettings.currentLocale())

            val request = Request.Builder()
                .url(urlBuilder.build())
                .addHeader("X-Platform", "android")
                .addHeader("X-App-ID", AppSettings.appID())
                .addHeader("X-App-Version", AppSettings.appVersion())
                .addHeader("X-Device-ID", AppSettings.deviceID())
                .addHeader("X-API-Key", HttpRequest.apiKey())
                .addHeader("X-Locale", AppSettings.currentLocale())
                .addHeader("X-Timezone", Calendar.getInstance().timeZone.id)
                .build()

            var response: Response

            try {
                response = httpClient.newCall(request).execute()
                Logger.debug(response.request.url.toString())

                // Any status other than exactly 200, including other 2xx codes, yields null.
                if (response.code != 200) {
                    response.close()
                    return null
                }

                if (response.body == null) {
                    return null
                }

                // string() reads the whole body into memory and closes it.
                return response.body!!.string()
            }
            catch (e: Exception) {
                // Timeouts, connection errors and read failures are all turned into null rather
                // than thrown.
                return null
            }
        }

        // get current location based on IP
        fun ipLocation(success: (GeoCoordinate) -> Unit, failure: (String) -> Unit) {
            // The block object is run as the thread's body, so its type must be callable as a
            // function with no arguments returning Unit.
            thread(block = IpLocationRequest(failure, success))
        }

        // get live tracking for a trip
        fun liveTracking(stopID: String, tripID: String, offset: Int, vehicleID: String?, success: (LiveTrackingJourney) -> Unit, failure: (String) -> Unit) {
            thread(block = LiveTrackingRequest(stopID, tripID, offset, vehicleID, failure, success))
        }

        // get info about the user's area
        fun local(location: GeoCoordinate, requestID: String, success: (String, LocalInformationPayload) -> Unit) {
            thread(block = LocalRequest(location, success, requestID))
        }

        // get routes near and area
        fun nearbyRoutes(location: GeoCoordinate, requestID: String, success: (List<Route>, String) -> Unit, failure: () -> Unit) {
            thread(block = NearbyRoutesRequest(location, success, requestID, failure))
        }

        // get stops near an area
        fun nearbyStops(location: GeoCoordinate, success: (List<StopPoint>) -> Unit) {
            thread(block = NearbyStopsRequest(location, success))
        }

        // get launch info
        fun onLaunch(success: (LaunchSettingsPayload) -> Unit) {
            thread(block = OnLaunchRequest(success))
        }

        // search place autocomplete
        fun placeAutocomplete(query: String, coordinate: GeoCoordinate?, success: (String, List<SearchResult>) -> Unit, failure: (String) -> Unit) {
            thread(block = PlaceAutocompleteRequest(coordinate, query, failure, success))
        }

        // POST request
        fun post(url: String, params: Map<String, String?>): String? {
            val httpClient = OkHttpClient().newBuilder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
            // The body is sent as multipart/form-data, not URL-encoded.
            val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            for (param in params)
            {
                if (param.value == null) {
                    // Unlike get, null values are left out of the request entirely rather than
                    // sent as "null".
                    continue
                }

                bodyBuilder.addFormDataPart(param.key, param.value!!)
            }

            // add the default fields
            bodyBuilder.addFormDataPart("timezone", Calendar.getInstance().timeZone.id)
            bodyBuilder.addFormDataPart("locale", AppSettings.currentLocale())
            // The default fields are added after the caller's params, so a caller key of timezone,
            // locale or key produces a second part with the same name.
            bodyBuilder.addFormDataPart("key", HttpRequest.apiKey())

            val body = bodyBuilder.build()

            // Only the platform, app ID and app version headers are sent, under the names X-AppID
            // and X-AppVersion, which differ from the names that get uses.
            val request = Request.Builder()
                .url(url)
                .addHeader("X-Platform", "android")
                .addHeader("X-AppID", AppSettings.appID())
                .addHeader("X-AppVersion", AppSettings.appVersion())
                .post(body)
                .build()

            var response: Response

            try {
                response = httpClient.newCall(request).execute()
                Logger.debug(response.request.url.toString())

                // Same result contract as get: only status 200 with a body returns a string;
                // everything else returns null.
                if (response.code != 200) {
                    response.close()
                    return null
                }

                if (response.body == null) {
                    return null
                }

                return response.body!!.string()
            }
            catch (e: Exception) {
                return null
            }
        }

        // redeem upgrade voucher
        fun redeeemVoucher(redeemCode: String, success: (Boolean, UpgradePayload) -> Unit, failure: (String) -> Unit) {
            thread(block = RedeemVoucherRequest(redeemCode, failure, success))
        }

        // get the map for a route
        fun routeMap(route: Route, success: (APIResponse.RouteMap) -> Unit, failure: (String) -> Unit) {
            thread(block = RouteMapRequest(route, failure, success))
        }

        // search nearby routes by term
        fun searchRoutes(query: String, location: GeoCoordinate, success: (List<Route>, String) -> Unit, failure: () -> Unit) {
            thread(block = SearchRoutesRequest(query, location, failure, success))
        }

        // search nearby stops by term
        fun searchStops(query: String, location: GeoCoordinate, success: (String, List<SearchResult>) -> Unit, failure: () -> Unit) {
            thread(block = SearchStopsAction(query, location, failure, success))
        }

        // get the service status at a location
        fun serviceStatus(location: GeoCoordinate, success: (String, List<ServiceAlert>) -> Unit) {
            thread(block = ServiceStatusAction(location, success))
        }

        // get the metro entrances at a location
        fun stationEntrances(location: GeoCoordinate, success: (List<MetroEntrance>) -> Unit, failure: () -> Unit) {
            thread(block = StationEntrancesAction(location, failure, success))
        }

        // get timetable for given stop
        fun timetable(stop: StopPoint, date: Date, success: (List<TimetableSection>) -> Unit, failure: () -> Unit) {
            thread(block = TimetableAction(stop, date, failure, success))
        }

        /**
         * All parameters have defaults, so tracker() with no arguments is valid. No callbacks are
         * taken, so the caller never learns the outcome.
         */
        fun tracker(isNew: Boolean = false, screenView: String? = null, eventName: String? = null) {
            thread(block = TrackerAction(isNew, screenView, eventName))
        }

        // get transit trips between two points
        fun trips(start: Placemark, finish: Placemark, date: Date, timeMode: String, success: (List<Trip>) -> Unit, failure: (String) -> Unit) {
            thread(block = TripsAction(date, timeMode, start, finish, failure, success))
        }

        // get voucher code
        fun upgradeVoucherCode(payload: UpgradePayload, success: (String) -> Unit, failure: (String) -> Unit) {
            thread(block = UpgradeVoucherCodeAction(payload, failure, success))
        }

        // get the vehicle position for a trip
        fun vehiclePosition(stopID: String, tripID: String, offset: Int, vehicleID: String?, success: (Vehicle) -> Unit, failure: () -> Unit) {
            thread(block = VehiclePositionAction(stopID, tripID, offset, vehicleID, failure, success))
        }

        // get 3wordplace from What3Words
        fun what3WordsResult(id: String, success: (SearchResult) -> Unit, failure: (String) -> Unit) {
            thread(block = What3WordsResultRequest(id, failure, success))
        }

        /**
         * The query is checked on the calling thread before any thread is started.
         */
        fun what3WordsSearch(query: String, coordinate: GeoCoordinate?, success: (String, List<SearchResult>) -> Unit, failure: (String) -> Unit) {
            // check String against valid What3Words address
            val regex = "^/*[^0-9`~!@#\$%^&*()+\\-_=\\[{\\}\\\\|'<,.>?/\";:£§º©®\\s]{1,}[・.。][^0-9`~!@#\$%^&*()+\\-_=\\[{\\}\\\\|'<,.>?/\";:£§º©®\\s]{1,}[・.。][^0-9`~!@#\$%^&*()+\\-_=\\[{\\}\\\\|'<,.>?/\";:£§º©®\\s]{1,}$"
            // matches requires the whole query to fit the pattern. A query such as "one.two" with
            // only two parts returns here.
            if (!regex.toRegex().matches(query)) {
                // On a non-matching query neither success nor failure is called and no request is
                // made.
                return
            }

            thread(block = What3WordsSearchRequest(coordinate, query, failure, success))
        }
    }
}

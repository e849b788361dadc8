// Stand-in for the app's transit backend (AppSettings.requestUrl, globalRequestUrl, trackerRequestUrl): a small
// HTTP server on 127.0.0.1 for tests and local runs. Answers are computed from each request and the data file
// backend-data.json (a few central London stops, routes with stop sequences and timetables given as first/last
// departure and headway, places, alerts, notices, agencies, station entrances, three-word names, default city).
// Paths: /api/5.0/<endpoint>, /api/v2/<endpoint>, /tracker/<type>. Run alone: backend.BackendKt [port].
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Entrance(val name: String, val subtitle: String?, val c: DoubleArray)
class Stop(val id: String, val name: String, val code: String?, val indicator: String?, val bearing: String?,
           val mode: String, val icon: String?, val c: DoubleArray, val entrances: List<Entrance>?)
class Line(val id: String, val name: String, val shortName: String?, val description: String?, val mode: String,
           val icon: String?, val color: String?, val agency: String, val fare: String?, val stops: List<String>,
           val first: String, val last: String, val headway: Int, val hop: Int, val platforms: List<String>?)
class Place(val id: String, val name: String, val address: String?, val locality: String?, val c: DoubleArray)
class Alert(val id: String, val severity: Int, val title: String, val summary: String?, val routes: List<String>)
class Notice(val id: String, val title: String, val bodyText: String?, val color: String?, val textColor: String?,
             val url: String?, val c: DoubleArray, val radius: Double)
class Words(val words: String, val near: String, val c: DoubleArray)
class Data(val zone: String, val city: Place, val launch: JsonObject, val agencies: List<JsonObject>, val stops: List<Stop>,
           val routes: List<Line>, val places: List<Place>, val alerts: List<Alert>, val notices: List<Notice>,
           val words: List<Words>)

/** One scheduled run of a route in one direction (0: as listed, 1: reversed), starting at [start] (epoch s). */
class Run(val line: Line, val dir: Int, val start: Long) {
    val stops = Backend.pattern(line, dir)
    val id get() = "${line.id}|${line.id}-$dir|$start"
    fun at(k: Int) = start + k * line.hop * 60L
    val end get() = at(stops.size - 1)
}

/** One request: its parameters (query and form fields), time zone, clock and base URL. */
class Q(ex: HttpExchange) {
    val p = HashMap<String, String>()
    val now = System.currentTimeMillis() / 1000
    val base = "http://" + ex.requestHeaders.getFirst("Host")
    val zone: ZoneId

    init {
        pairs(ex.requestURI.rawQuery)
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        if (type.startsWith("multipart/")) {
            val boundary = "--" + type.substringAfter("boundary=").substringBefore(';').trim('"')
            for (part in body.split(boundary)) {
                val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: continue
                p[name] = String(part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) pairs(String(body.toByteArray(Charsets.ISO_8859_1)))
        zone = runCatching { ZoneId.of(get("timezone")) }.getOrDefault(ZoneId.of(Backend.data.zone)) // none sent: the data's own zone
    }

    // "k=null" (how the app sends a null value) reads as absent
    private fun pairs(s: String?) = s?.split("&")?.filter { it.isNotEmpty() }?.forEach {
        val k = URLDecoder.decode(it.substringBefore('='), "UTF-8")
        val v = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        if (k !in p || (v != "" && v != "null")) p[k] = v
    }

    operator fun get(k: String) = p[k]?.takeIf { it.isNotEmpty() && it != "null" }
    fun coord(k: String) = get(k)?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }?.toDoubleArray()
    fun loc() = doubleArrayOf(get("latitude")?.toDoubleOrNull() ?: Backend.data.city.c[0], get("longitude")?.toDoubleOrNull() ?: Backend.data.city.c[1])
    fun time(k: String) = get(k)?.let { runCatching { OffsetDateTime.parse(it).toEpochSecond() }.getOrNull() }
}

object Backend {
    private val gson = Gson()
    private var server: HttpServer? = null
    private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
    private val HM = DateTimeFormatter.ofPattern("HH:mm")
    private const val WALK = 1000.0 // farthest walk to or from a stop when planning (m)
    private const val NEAR = 2000.0 // radius of "near" for routes, alerts, overlays (m)
    private val modeNames = mapOf("bus" to "Buses", "subway" to "Underground", "train" to "National Rail", "tram" to "DLR", "ferry" to "River Bus")
    private val modeParams = mapOf("bus" to "allow_bus", "train" to "allow_train", "subway" to "allow_metro", "tram" to "allow_metro", "ferry" to "allow_ferry")

    /** Analytics posts received on /tracker/<type>: the form fields plus "type". */
    val trackerEvents = CopyOnWriteArrayList<Map<String, String>>()
    private val vouchers = ConcurrentHashMap<String, JsonObject>()
    private val shares = ConcurrentHashMap<String, Any>()

    val data: Data by lazy {
        (Backend::class.java.getResourceAsStream("/backend-data.json") ?: File("stubs/backend/backend-data.json").inputStream())
            .reader(Charsets.UTF_8).use { gson.fromJson(it, Data::class.java) }
    }

    private val handlers: Map<String, (Q) -> Any?> = mapOf(
        "nearbyStops" to ::nearbyStops, "searchStops" to ::searchStops, "placeAutocomplete" to ::placeAutocomplete,
        "what3WordsSearch" to ::wordsSearch, "what3WordsResult" to ::wordsResult, "departures" to ::departures,
        "stopTimetable" to ::timetable, "track" to ::track, "vehicleLocation" to ::vehicleLocation,
        "nearbyRoutes" to ::nearbyRoutes, "searchRoutes" to ::searchRoutes, "route" to ::routeMap,
        "serviceStatus" to ::serviceStatus, "alertsForRoutes" to ::alertsForRoutes, "local" to ::local,
        "onLaunch" to { _ -> mapOf("settings" to data.launch) },
        "ipLocation" to { _ -> mapOf("coordinate" to geo(data.city.c), "city" to data.city.name) },
        "stationEntrances" to ::stationEntrances, "plan" to ::plan, "voucherCode" to ::voucherCode,
        "redeemVoucher" to ::redeemVoucher, "share" to ::share)

    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return "http://127.0.0.1:${it.address.port}" }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            val q = Q(ex)
            val path = ex.requestURI.path.trimEnd('/')
            val name = path.substringAfterLast('/')
            val answer = if (path.startsWith("/tracker/")) tracker(q, name) else handlers[name]?.invoke(q)
            if (answer == null) 404 to "{\"error\":\"not found\"}" else 200 to gson.toJson(answer)
        } catch (e: Exception) {
            500 to gson.toJson(mapOf("error" to e.toString()))
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // region Data helpers
    fun dist(a: DoubleArray, b: DoubleArray): Double {
        val r = Math.toRadians(1.0)
        val h = sin((b[0] - a[0]) * r / 2).pow(2) + cos(a[0] * r) * cos(b[0] * r) * sin((b[1] - a[1]) * r / 2).pow(2)
        return 2 * 6371000 * asin(sqrt(h))
    }

    fun pattern(l: Line, dir: Int) = (if (dir == 0) l.stops else l.stops.reversed()).map { stop(it)!! }
    private fun stop(id: String?) = data.stops.firstOrNull { it.id == id }
    private fun line(id: String?) = data.routes.firstOrNull { it.id == id }
    private fun linesAt(s: Stop) = data.routes.filter { s.id in it.stops }
    private fun alertsOf(l: Line) = data.alerts.filter { l.id in it.routes }
    private fun lineDist(l: Line, p: DoubleArray) = l.stops.minOf { dist(p, stop(it)!!.c) }
    private fun linesNear(p: DoubleArray) = data.routes.filter { lineDist(it, p) <= NEAR }.sortedBy { lineDist(it, p) }
    private fun walkSec(a: DoubleArray, b: DoubleArray) = (dist(a, b) / 80.0 * 60).toLong() // 80 m a minute

    /** Runs of [l] in direction [dir] under way at some time in [from, to]; service days are in the data's zone. */
    private fun runs(l: Line, dir: Int, from: Long, to: Long): List<Run> {
        val zone = ZoneId.of(data.zone)
        val out = mutableListOf<Run>()
        val first = LocalTime.parse(l.first).toSecondOfDay()
        val last = LocalTime.parse(l.last).toSecondOfDay().let { if (it < first) it + 86400 else it }
        var day = Instant.ofEpochSecond(from).atZone(zone).toLocalDate().minusDays(1)
        val lastDay = Instant.ofEpochSecond(to).atZone(zone).toLocalDate()
        while (!day.isAfter(lastDay)) {
            val base = day.atStartOfDay(zone).toEpochSecond()
            for (s in first..last step l.headway * 60) Run(l, dir, base + s).let { if (it.end >= from && it.start <= to) out += it }
            day = day.plusDays(1)
        }
        return out
    }

    /** (run, stop index) of every call of [l] at [s] in [from, to], by time; no departures at the last stop, no arrivals at the first. */
    private fun calls(q: Q, l: Line, s: Stop, arrivals: Boolean, from: Long, to: Long) = (0..1).flatMap { dir ->
        val k = pattern(l, dir).indexOfFirst { it.id == s.id }
        if (k < 0 || (arrivals && k == 0) || (!arrivals && k == l.stops.size - 1)) emptyList()
        else runs(l, dir, from, to).filter { it.at(k) in from..to }.map { it to k }
    }.sortedBy { it.first.at(it.second) }
    // endregion

    // region JSON shapes (field names as the app's models)
    private fun geo(c: DoubleArray) = mapOf("latitude" to c[0], "longitude" to c[1])

    private fun tp(q: Q, t: Long): Map<String, Any> {
        val d = Instant.ofEpochSecond(t).atZone(q.zone)
        return mapOf("isoTime" to ISO.format(d), "unixTime" to t, "timezone" to q.zone.id, "displayTime" to HM.format(d),
            "minutes" to Math.floorDiv(t - q.now, 60L), "seconds" to t - q.now)
    }

    private fun alertJ(q: Q, a: Alert) = mapOf("id" to a.id, "severity" to a.severity, "title" to a.title, "summary" to a.summary,
        "posted" to tp(q, q.now - 3600), "updated" to tp(q, q.now - 600), "affectedRoutes" to a.routes.mapNotNull { line(it) }.map { routeJ(q, it, false) })

    private fun routeJ(q: Q, l: Line, alerts: Boolean = true): Map<String, Any?> {
        val list = alertsOf(l)
        return mapOf("id" to l.id, "name" to l.name, "shortName" to l.shortName, "description" to l.description,
            "transitMode" to l.mode, "color" to l.color, "textColor" to "#FFFFFF", "icon" to l.icon,
            "status" to (if (list.isEmpty()) "good" else list.first().title),
            "alerts" to if (alerts) list.map { alertJ(q, it) } else emptyList())
    }

    private fun stopJ(q: Q, s: Stop, routes: Boolean = true) = mapOf("id" to s.id, "name" to s.name, "stopCode" to s.code,
        "bearing" to s.bearing, "indicator" to s.indicator, "transitMode" to s.mode, "icon" to s.icon, "coordinate" to geo(s.c),
        "routes" to if (routes) linesAt(s).map { routeJ(q, it) } else emptyList())

    private fun dep(q: Q, r: Run, k: Int, arrivals: Boolean = false): Map<String, Any?> {
        val l = r.line
        val s = r.stops
        return mapOf("id" to "${r.id}|$k", "routeID" to l.id, "routeName" to l.name, "shortRouteName" to l.shortName,
            "destination" to (if (arrivals) s.first() else s.last()).name, "direction" to if (r.dir == 0) "outbound" else "inbound",
            "scheduledFor" to tp(q, r.at(k)), "isRealTime" to false, "color" to l.color, "textColor" to "#FFFFFF",
            "transitMode" to l.mode, "tripID" to r.id, "vehicleID" to "${l.id}-${r.dir}-${r.start / 60 % 10000}",
            "shouldShowAlertIcon" to alertsOf(l).isNotEmpty(), "status" to if (l.mode == "train") "ON_TIME" else null,
            "platformName" to l.platforms?.get(r.dir), "platformConfirmed" to (l.platforms != null && r.at(k) - q.now < 1800),
            "callingPoints" to (if (arrivals) s.subList(0, k) else s.subList(k + 1, s.size)).map { mapOf("id" to it.id, "name" to it.name, "stopCode" to it.code) })
    }

    private fun searchJ(category: String, id: String, title: String, subtitle: String?, c: DoubleArray, extra: Pair<String, Any>? = null) =
        mapOf("category" to category, "id" to id, "title" to title, "subtitle" to subtitle, "coordinate" to geo(c)) + listOfNotNull(extra)

    private fun placeJ(p: Place) = mapOf("id" to p.id, "name" to p.name, "address" to p.address, "locality" to p.locality, "coordinate" to geo(p.c))

    private fun bounds(pts: List<DoubleArray>) = mapOf("northwest" to geo(doubleArrayOf(pts.maxOf { it[0] }, pts.minOf { it[1] })),
        "southeast" to geo(doubleArrayOf(pts.minOf { it[0] }, pts.maxOf { it[1] })))

    private fun dur(sec: Long) = mapOf("minutes" to (sec + 59) / 60, "seconds" to sec)

    /** Google's encoded polyline algorithm (1e5 precision). */
    fun poly(pts: List<DoubleArray>): String {
        val sb = StringBuilder()
        var prev = longArrayOf(0, 0)
        for (p in pts) {
            val cur = longArrayOf(Math.round(p[0] * 1e5), Math.round(p[1] * 1e5))
            for (i in 0..1) {
                val d = cur[i] - prev[i]
                var v = if (d < 0) (d shl 1).inv() else d shl 1
                while (v >= 0x20) { sb.append(((0x20L or (v and 0x1f)) + 63).toInt().toChar()); v = v shr 5 }
                sb.append((v + 63).toInt().toChar())
            }
            prev = cur
        }
        return sb.toString()
    }
    // endregion

    // region Endpoints
    private fun nearbyStops(q: Q): Any {
        val p = q.loc()
        return mapOf("stops" to data.stops.filter { dist(p, it.c) <= 1500 }.sortedBy { dist(p, it.c) }.take(25).map { stopJ(q, it) })
    }

    private fun searchStops(q: Q): Any {
        val text = q["query"]?.lowercase() ?: ""
        val p = q.loc()
        return mapOf("searchResults" to data.stops.filter { text in it.name.lowercase() || text == it.code?.lowercase() }
            .sortedBy { dist(p, it.c) }.take(10)
            .map { s -> searchJ("stopPoint", s.id, s.name, linesAt(s).joinToString(", ") { it.name }, s.c, "stopPoint" to stopJ(q, s)) })
    }

    private fun placeAutocomplete(q: Q): Any {
        val text = q["query"]?.lowercase() ?: ""
        val p = q.loc()
        return mapOf("searchResults" to data.places.filter { text in it.name.lowercase() }.sortedBy { dist(p, it.c) }
            .map { searchJ("placemark", it.id, it.name, it.address, it.c, "placemark" to placeJ(it)) })
    }

    private fun wordsSearch(q: Q): Any {
        val text = q["query"]?.trimStart('/')?.lowercase()?.replace('・', '.')?.replace('。', '.') ?: ""
        val p = q.loc()
        return mapOf("searchResults" to data.words.filter { it.words.startsWith(text) || text.startsWith(it.words) }
            .sortedBy { dist(p, it.c) }.map { searchJ("w3w", it.words, "///" + it.words, it.near, it.c) })
    }

    private fun wordsResult(q: Q): Any? {
        val w = data.words.firstOrNull { it.words == q["id"]?.trimStart('/')?.lowercase() } ?: return null
        return mapOf("result" to searchJ("search", w.words, "///" + w.words, w.near, w.c))
    }

    private fun departures(q: Q): Any? {
        if (q["origin_stop_id"] != null) return departuresForTripLeg(q)
        val s = stop(q["stop_id"]) ?: return null
        val arrivals = q["mode"] == "arrivals"
        val sections = linesAt(s).map { l ->
            mapOf("id" to l.id, "title" to l.name, "routesToDisplay" to listOf(routeJ(q, l)),
                "departures" to calls(q, l, s, arrivals, q.now, q.now + 86400).take(10).map { dep(q, it.first, it.second, arrivals) })
        }.filter { (it["departures"] as List<*>).isNotEmpty() }
        return mapOf("departureBoard" to mapOf("lastUpdatedTime" to tp(q, q.now), "stopPoint" to stopJ(q, s), "sections" to sections,
            "alerts" to linesAt(s).flatMap { alertsOf(it) }.distinct().map { alertJ(q, it) }))
    }

    private fun departuresForTripLeg(q: Q): Any? {
        val o = stop(q["origin_stop_id"]) ?: return null
        val d = stop(q["destination_stop_id"]) ?: return null
        val names = q["route_names"]?.split(",") ?: emptyList()
        val patterns = q["route_patterns"]?.split(",") ?: emptyList()
        val from = q.time("start_time") ?: q.now
        val list = data.routes.filter { it.name in names || patterns.any { p -> p.startsWith(it.id + "-") } }.flatMap { l ->
            calls(q, l, o, false, from, from + 86400).filter { (r, k) -> r.stops.indexOfFirst { it.id == d.id } > k }
        }.sortedBy { it.first.at(it.second) }.take(5)
        return mapOf("departures" to list.map { dep(q, it.first, it.second) })
    }

    private fun timetable(q: Q): Any? {
        val s = stop(q["stop_id"]) ?: return null
        // the app sends java.util.Date.toString(), e.g. "Wed May 01 09:30:00 BST 2024"
        val m = Regex("^\\w{3} (\\w{3}) (\\d{1,2}) .* (\\d{4})$").find(q["date"] ?: "")
        val day = m?.let { runCatching { LocalDate.parse("${it.groupValues[3]}-${it.groupValues[1]}-${it.groupValues[2].padStart(2, '0')}", DateTimeFormatter.ofPattern("yyyy-MMM-dd", Locale.ENGLISH)) }.getOrNull() }
            ?: Instant.ofEpochSecond(q.now).atZone(q.zone).toLocalDate()
        val from = day.atStartOfDay(ZoneId.of(data.zone)).toEpochSecond() // the service day of that date
        val to = from + 86399
        val sections = linesAt(s).flatMap { l ->
            calls(q, l, s, false, from, to).groupBy { it.first.dir }.map { (_, c) ->
                mapOf("title" to "${l.name} to ${c[0].first.stops.last().name}", "isHighlighted" to c.any { it.first.at(it.second) >= q.now },
                    "departures" to c.map { dep(q, it.first, it.second) })
            }
        }
        return mapOf("sections" to sections)
    }

    private fun runOf(id: String?): Run? {
        val p = id?.split("|")?.takeIf { it.size == 3 } ?: return null
        val l = line(p[0]) ?: return null
        val dir = p[1].substringAfterLast('-').toIntOrNull()?.takeIf { it in 0..1 } ?: return null
        return Run(l, dir, p[2].toLongOrNull() ?: return null)
    }

    /** Where a run's vehicle is at [t], between the stop it last left and the next one. */
    private fun position(r: Run, t: Long): DoubleArray {
        if (t <= r.start) return r.stops.first().c
        if (t >= r.end) return r.stops.last().c
        val f = (t - r.start) / (r.line.hop * 60.0)
        val a = r.stops[f.toInt()].c
        val b = r.stops[f.toInt() + 1].c
        return doubleArrayOf(a[0] + (b[0] - a[0]) * (f % 1), a[1] + (b[1] - a[1]) * (f % 1))
    }

    private fun track(q: Q): Any? {
        val r = runOf(q["trip_id"]) ?: return null
        val s = r.stops
        val next = s.indices.firstOrNull { r.at(it) >= q.now } ?: s.lastIndex
        val here = position(r, q.now)
        val done = s.indices.filter { r.at(it) < q.now }
        return mapOf("journey" to mapOf("routeName" to r.line.name, "routeID" to r.line.id, "destination" to s.last().name,
            "tripID" to r.id, "pastPolyline" to poly(done.map { s[it].c } + listOf(here)),
            "futurePolyline" to poly(listOf(here) + s.drop(done.size).map { it.c }),
            "percentageTravelled" to ((q.now - r.start) * 100 / (r.end - r.start)).coerceIn(0, 100),
            "duration" to dur(r.end - r.start), "alerts" to alertsOf(r.line).map { alertJ(q, it) },
            "points" to s.mapIndexed { k, st ->
                mapOf("departureID" to "${r.id}|$k", "stopPoint" to stopJ(q, st, false), "scheduledFor" to tp(q, r.at(k)),
                    "hasPassed" to (r.at(k) < q.now), "isCurrentStop" to (k == next))
            }))
    }

    private fun vehicleLocation(q: Q): Any? {
        val r = runOf(q["trip_id"]) ?: return null
        val atStop = r.stops.indices.any { r.at(it) == q.now } || q.now <= r.start || q.now >= r.end
        return mapOf("vehicleLocation" to mapOf("coordinate" to geo(position(r, q.now)), "id" to (q["vehicle_id"] ?: "${r.line.id}-vehicle"),
            "lastUpdated" to tp(q, q.now), "label" to "${r.line.name} to ${r.stops.last().name}", "tripID" to r.id,
            "isRealTime" to false, "isApproximate" to true, "status" to if (atStop) "STOPPED_AT" else "IN_TRANSIT_TO", "transitMode" to r.line.mode))
    }

    private fun nearbyRoutes(q: Q): Any {
        val near = linesNear(q.loc())
        return mapOf("categories" to near.groupBy { it.mode }.map { (mode, ls) ->
            mapOf("id" to mode, "name" to (modeNames[mode] ?: mode), "routes" to ls.map { routeJ(q, it) })
        })
    }

    private fun searchRoutes(q: Q): Any {
        val text = q["query"]?.lowercase() ?: ""
        val p = q.loc()
        return mapOf("searchResults" to data.routes.filter { l -> listOfNotNull(l.name, l.shortName, l.description).any { text in it.lowercase() } }
            .sortedBy { lineDist(it, p) }.map { routeJ(q, it) })
    }

    private fun routeMap(q: Q): Any? {
        val l = line(q["route_id"]) ?: return null
        return mapOf("route" to routeJ(q, l), "routePatterns" to (0..1).map { dir ->
            val s = pattern(l, dir)
            mapOf("id" to "${l.id}-$dir", "direction" to if (dir == 0) "outbound" else "inbound", "origin" to s.first().name,
                "destination" to s.last().name, "stops" to s.map { stopJ(q, it, false) }, "polyline" to poly(s.map { it.c }))
        })
    }

    private fun nearAlerts(p: DoubleArray) = linesNear(p).flatMap { alertsOf(it) }.distinct().sortedByDescending { it.severity }

    private fun serviceStatus(q: Q): Any {
        val alerts = nearAlerts(q.loc())
        return mapOf("status" to listOf("good", "minor", "moderate", "severe")[alerts.maxOfOrNull { it.severity } ?: 0],
            "alerts" to alerts.map { alertJ(q, it) })
    }

    private fun alertsForRoutes(q: Q): Any {
        val ids = q["routes"]?.split(",") ?: emptyList()
        return mapOf("routes" to ids.mapNotNull { line(it) }.filter { alertsOf(it).isNotEmpty() }.map { routeJ(q, it) })
    }

    private fun local(q: Q): Any {
        val p = q.loc()
        val near = linesNear(p)
        return mapOf("localInformation" to mapOf(
            "status" to mapOf("severity" to (nearAlerts(p).maxOfOrNull { it.severity } ?: 0)),
            "notices" to data.notices.filter { dist(p, it.c) <= it.radius }.map {
                mapOf("id" to it.id, "title" to it.title, "bodyText" to it.bodyText, "color" to it.color, "textColor" to it.textColor, "url" to it.url)
            },
            "routeOverlays" to near.map { mapOf("id" to it.id, "color" to it.color, "polylines" to listOf(poly(pattern(it, 0).map { s -> s.c }))) },
            "agencies" to data.agencies.filter { a -> near.any { it.agency == a["id"].asString } }))
    }

    private fun stationEntrances(q: Q): Any {
        val p = q.loc()
        val station = data.stops.filter { it.entrances != null && dist(p, it.c) <= 1000 }.minByOrNull { dist(p, it.c) }
        return mapOf("station" to mapOf("entrances" to (station?.entrances ?: emptyList()).sortedBy { dist(p, it.c) }
            .map { mapOf("name" to it.name, "subtitle" to it.subtitle, "coordinate" to geo(it.c)) }))
    }

    private fun plan(q: Q): Any? {
        val a = q.coord("start_coordinate") ?: return null
        val b = q.coord("finish_coordinate") ?: return null
        val arrive = q.time("arrive_before")
        val depart = q.time("depart_after") ?: if (arrive == null) q.now else null
        val options = mutableListOf<Triple<Run, Int, Int>>()
        for (l in data.routes) for (dir in 0..1) {
            if (q[modeParams[l.mode]!!] == "0") continue
            val s = pattern(l, dir)
            val i = s.indices.minBy { dist(a, s[it].c) }
            val j = s.indices.minBy { dist(b, s[it].c) }
            if (i >= j || dist(a, s[i].c) > WALK || dist(b, s[j].c) > WALK) continue
            val from = depart ?: (arrive!! - 86400)
            val to = arrive ?: (depart!! + 86400)
            val ok = runs(l, dir, from, to).filter {
                if (depart != null) it.at(i) - walkSec(a, s[i].c) >= depart else it.at(j) + walkSec(s[j].c, b) <= arrive!!
            }.sortedBy { it.start }
            options += (if (depart != null) ok.take(3) else ok.takeLast(3)).map { Triple(it, i, j) }
        }
        val sorted = if (depart != null) options.sortedBy { (r, _, j) -> r.at(j) + walkSec(r.stops[j].c, b) }
        else options.sortedByDescending { (r, i, _) -> r.at(i) - walkSec(a, r.stops[i].c) }
        return mapOf("provider" to "backend stand-in", "trips" to sorted.take(5).map { (r, i, j) ->
            trip(q, a, q["start_name"] ?: "Start", b, q["finish_name"] ?: "Destination", r, i, j)
        })
    }

    private fun tripPoint(q: Q, c: DoubleArray, name: String, t: Long) = mapOf("coordinate" to geo(c), "name" to name, "time" to tp(q, t))

    private fun walk(q: Q, a: DoubleArray, aName: String, ta: Long, b: DoubleArray, bName: String, tb: Long): Map<String, Any?> {
        val step = mapOf("bounds" to bounds(listOf(a, b)), "description" to "Walk to $bName", "distance" to dist(a, b).toInt(),
            "duration" to dur(tb - ta), "start" to geo(a), "finish" to geo(b), "polyline" to poly(listOf(a, b)))
        return step + mapOf("mode" to "walking", "instructions" to "Walk to $bName", "start" to tripPoint(q, a, aName, ta),
            "finish" to tripPoint(q, b, bName, tb), "walkingInstructions" to listOf(step))
    }

    private fun trip(q: Q, a: DoubleArray, aName: String, b: DoubleArray, bName: String, r: Run, i: Int, j: Int): Map<String, Any?> {
        val s = r.stops
        val l = r.line
        val ride = s.subList(i, j + 1)
        val t0 = r.at(i) - walkSec(a, s[i].c)
        val t1 = r.at(j) + walkSec(s[j].c, b)
        val transit = mapOf("mode" to "transit", "bounds" to bounds(ride.map { it.c }),
            "distance" to (0 until ride.size - 1).sumOf { dist(ride[it].c, ride[it + 1].c) }.toInt(),
            "duration" to dur(r.at(j) - r.at(i)), "start" to tripPoint(q, s[i].c, s[i].name, r.at(i)),
            "finish" to tripPoint(q, s[j].c, s[j].name, r.at(j)), "polyline" to poly(ride.map { it.c }),
            "instructions" to "Take ${l.name} towards ${s.last().name}",
            "transitDetails" to mapOf("alerts" to alertsOf(l).map { alertJ(q, it) }, "destination" to s.last().name,
                "departures" to listOf(dep(q, r, i)), "startStop" to stopJ(q, s[i], false), "finishStop" to stopJ(q, s[j], false),
                "intermediateStops" to s.subList(i + 1, j).map { stopJ(q, it, false) }, "numberOfStops" to j - i,
                "route" to routeJ(q, l), "alternativeRoutes" to emptyList<Any>(), "routePatterns" to listOf("${l.id}-${r.dir}")))
        return mapOf("id" to "${r.id}|$i|$j", "fare" to l.fare, "duration" to dur(t1 - t0),
            "start" to tripPoint(q, a, aName, t0), "finish" to tripPoint(q, b, bName, t1),
            "legs" to listOf(walk(q, a, aName, t0, s[i].c, s[i].name, r.at(i)), transit, walk(q, s[j].c, s[j].name, r.at(j), b, bName, t1)),
            "bounds" to bounds(listOf(a, b) + ride.map { it.c }))
    }

    private fun voucherCode(q: Q): Any? {
        val payload = q["payload"]?.let { JsonParser.parseString(it).asJsonObject } ?: return null
        val code = UUID.randomUUID().toString().replace("-", "").take(8).uppercase()
        vouchers[code] = payload
        return mapOf("voucher_code" to code)
    }

    private fun redeemVoucher(q: Q): Any {
        val payload = vouchers[q["voucher_code"]?.trim()?.uppercase()]?.deepCopy()
        payload?.addProperty("premium", false) // a voucher never grants premium
        return mapOf("success" to (payload != null), "payload" to (payload ?: mapOf("premium" to false)))
    }

    private fun tracker(q: Q, type: String): Any {
        trackerEvents += q.p + ("type" to type)
        return mapOf("success" to true)
    }

    private fun share(q: Q): Any? {
        q["trip"]?.let { json ->
            val id = UUID.randomUUID().toString().take(8)
            shares[id] = JsonParser.parseString(json)
            return mapOf("url" to "${q.base}/api/5.0/share?id=$id", "trip" to shares[id])
        }
        val id = q["id"] ?: return null
        return shares[id]?.let { mapOf("url" to "${q.base}/api/5.0/share?id=$id", "trip" to it) }
    }
    // endregion
}

fun main(args: Array<String>) {
    println(Backend.start(args.firstOrNull()?.toIntOrNull() ?: 8080))
    Thread.currentThread().join()
}

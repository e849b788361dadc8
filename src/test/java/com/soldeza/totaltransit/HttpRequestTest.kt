/*
 * Tests HttpRequest against the local test server that Backend stands for. They check departures
 * parsed in the device time zone, a null answer from get on a 404, and the form fields each
 * tracker post sends, read back from Backend.trackerEvents. They also check how the
 * "totaltransit.server" system property changes the three base URLs. Global settings that are
 * changed, the default time zone and the property, are restored in finally blocks.
 */
package com.soldeza.totaltransit

import backend.Backend
import com.google.gson.Gson
import com.soldeza.totaltransit.models.DepartureBoard
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.static_.AppSettings
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.HttpRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Locale
import java.util.TimeZone

/** Job 16: HttpRequest.get/post (parameters, time zone, locale, 404), TrackerAction's types, the totaltransit.server setting. */
@RunWith(AppTestRunner::class)
class HttpRequestTest {
    @Test
    fun getSendsParametersAndTimeZoneAndAnswersNullOn404() {
        TestSupport.appReady()
        val stop = Gson().fromJson("""{"id":"tube-waterloo","name":"Waterloo"}""", StopPoint::class.java)
        val zone = TimeZone.getDefault()
        // Switching to Tokyo shows whether parsed times follow the device zone; the finally block
        // restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        var board: DepartureBoard? = null
        try {
            HttpRequest.departures(stop, { board = it }, {})
            TestSupport.waitFor("departures") { board != null }
        } finally {
            TimeZone.setDefault(zone)
        }
        assertEquals("tube-waterloo", board!!.stopPoint.id)
        assertEquals("Asia/Tokyo", board!!.lastUpdatedTime.timezone)
        assertTrue(board!!.getAllDepartures().all { it.scheduledFor.timezone == "Asia/Tokyo" })
        // An unknown stop id gets a 404, which get answers with null.
        assertNull(HttpRequest.get(AppSettings.requestUrl() + "departures", mapOf("stop_id" to "nope")))
    }

    @Test
    fun postSendsFormFieldsAndTrackerPicksItsType() {
        TestSupport.appReady()
        // Cleared so that the counts below start from zero.
        Backend.trackerEvents.clear()
        Global.currentLocation = Placemark("Here", GeoCoordinate(51.5, -0.12))
        // The calls with a screen name become "screenView" and, with an event name, "event"; the
        // two calls without either take "new" and "heartbeat", though the checks do not fix which
        // is which.
        HttpRequest.tracker(true)
        HttpRequest.tracker()
        HttpRequest.tracker(false, "Home")
        HttpRequest.tracker(true, "Home", "tap")
        TestSupport.waitFor("four tracker posts") { Backend.trackerEvents.size == 4 }
        // associateBy keeps one post per type, so four keys mean four distinct types.
        val events = Backend.trackerEvents.associateBy { it["type"] }
        assertEquals(setOf("new", "heartbeat", "screenView", "event"), events.keys)
        assertEquals(listOf(null, null, "Home", "Home"), listOf("new", "heartbeat", "screenView", "event").map { events[it]!!["screen_name"] })
        assertEquals(listOf(null, null, null, "tap"), listOf("new", "heartbeat", "screenView", "event").map { events[it]!!["event_name"] })
        for (e in events.values) {
            assertEquals(TimeZone.getDefault().id, e["timezone"])
            assertEquals(Locale.getDefault().toString(), e["locale"])
            assertEquals(32, e["key"]!!.length)
            assertEquals(AppSettings.appVersion(), e["app_version"])
            // Each anonymized coordinate must lie within 0.01 degrees of the real location, on its
            // north and east side.
            assertTrue(e["anonymized_latitude"]!!.toDouble() in 51.5..51.51 && e["anonymized_longitude"]!!.toDouble() in -0.12..-0.11)
        }
        // Every post carries the same user_id.
        assertEquals(1, events.values.map { it["user_id"] }.toSet().size)

        Global.currentLocation = null
        HttpRequest.tracker()
        TestSupport.waitFor("fifth tracker post") { Backend.trackerEvents.size == 5 }
        // With no current location the fifth post has no anonymized_latitude field.
        assertNull(Backend.trackerEvents[4]["anonymized_latitude"])
    }

    @Test
    fun serverSettingTakesThePlaceOfSchemeAndHost() {
        TestSupport.appReady()
        // The property the test runs with; it is put back in finally after being cleared.
        val server = System.getProperty("totaltransit.server")
        assertEquals(listOf("$server/api/5.0/", "$server/api/v2/", "$server/tracker/"),
            listOf(AppSettings.requestUrl(), AppSettings.globalRequestUrl, AppSettings.trackerRequestUrl()))
        System.clearProperty("totaltransit.server")
        try {
            // Without the property, all three base URLs must use https.
            assertTrue(listOf(AppSettings.requestUrl(), AppSettings.globalRequestUrl, AppSettings.trackerRequestUrl()).all { it.startsWith("https://") })
        } finally {
            System.setProperty("totaltransit.server", server)
        }
    }
}

/*
 * Tests LocalInformationHelper: a far pan must hide the alert lozenge and clear the route
 * overlays, a reply whose request id is no longer current must post no event, and a move must be
 * counted from the last request rather than the last update. Positions are written to the
 * "last-map-center" setting, which updateLocation then reads.
 */
package com.soldeza.totaltransit

import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.MessageEvent
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.LocalInformationHelper
import com.soldeza.totaltransit.static_.UserSettings
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.CopyOnWriteArrayList

/** Job 13, local information: refreshed on moves over 200 m from the last request, stale replies dropped. */
@RunWith(AppTestRunner::class)
class LocalInformationTest {
    /**
     * Collects every posted event key; the list is copy-on-write because posts may come from
     * request threads.
     */
    class Events {
        val keys = CopyOnWriteArrayList<String>()
        @Subscribe
        fun on(event: MessageEvent) { keys += event.key }
    }

    @Test
    fun panningFarAwayRefreshesTheAlertLozengeAndOverlays() {
        val (screen, home) = HomeSupport.start()
        Global.currentLocation = Placemark("Here", GeoCoordinate(51.5, -0.1))
        val lozenge = screen.findViewById<View>(R.id.btnServiceAlerts)
        assertEquals(View.VISIBLE, lozenge.visibility)
        home.map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(51.4428, -0.2749)))
        TestSupport.waitFor("no alerts far from any route") { lozenge.visibility == View.GONE }
        assertEquals(0, LocalInformationHelper.getRouteOverlays().size)
    }

    @Test
    fun olderRepliesAreDroppedAndMovesCountFromTheLastRequest() {
        TestSupport.appReady()
        // Stopped so that only this test's requests run.
        LocalInformationHelper.stop()
        Global.currentLocation = Placemark("Here", GeoCoordinate(51.5, -0.1))
        val events = Events().also { EventBus.getDefault().register(it) }
        fun at(latitude: Double) = UserSettings.setObject("last-map-center", GeoCoordinate(latitude, -0.1281))
        at(51.5077)
        // The request id is replaced before the reply is handled, so the reply is dropped and no
        // event is posted.
        HomeSupport.settled { LocalInformationHelper.request(); LocalInformationHelper.currentRequestID = "a newer request" }
        assertEquals(listOf<String>(), events.keys)
        HomeSupport.settled { LocalInformationHelper.request() }
        assertEquals(listOf("local-information-updated"), events.keys)

        val id = LocalInformationHelper.currentRequestID
        // 0.0014 degrees, about 156 m, is under 200 m, so no new request is made.
        at(51.5091)
        LocalInformationHelper.updateLocation()
        assertEquals(id, LocalInformationHelper.currentRequestID)
        // This is another 156 m, but 311 m from the last request at 51.5077, so the request is
        // made.
        at(51.5105)
        LocalInformationHelper.updateLocation()
        assertNotEquals(id, LocalInformationHelper.currentRequestID)
        // Unregistered so later tests do not feed this list.
        EventBus.getDefault().unregister(events)
    }
}

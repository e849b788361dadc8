/*
 * Keeps the latest local-information payload for the device's position and serves its agencies,
 * notices, route overlays, offline maps and alert severity, with empty lists or zero before any
 * payload arrives. start() schedules a request every minute and subscribes to the event bus, where
 * a "location-updated" event triggers a request once the device is at least 200 (as measured by
 * Utils.distance) from the last requested spot. Each request carries a fresh UUID, and only the
 * response matching the newest ID is kept before "local-information-updated" is posted.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.AgencyInformation
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.LocalInformationPayload
import com.soldeza.totaltransit.models.LocalNotice
import com.soldeza.totaltransit.models.MessageEvent
import com.soldeza.totaltransit.models.OfflineMap
import com.soldeza.totaltransit.models.RouteOverlay
import java.util.Timer
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LocalInformationHelper {
    companion object {
        // region Data
        private var timer: Timer? = null
        /**
         * Location of the most recent request; updateLocation measures movement from here, and
         * timer-driven requests also reset it.
         */
        private var lastRequestLocation: GeoCoordinate = GeoCoordinate()
        /**
         * ID of the newest request; responses carrying any other ID are stale and dropped.
         */
        internal var currentRequestID: String = ""
        internal var latestPayload: LocalInformationPayload? = null
        // endregion

        // region Internal Helpers
        fun request() {
            val location = LocationHelper.lastKnownLocation(true)
            lastRequestLocation = location
            val requestID = UUID.randomUUID().toString()
            currentRequestID = requestID
            HttpRequest.local(location, requestID) { usedRequestID, result ->
                if (usedRequestID != currentRequestID) {
                    return@local
                }
                latestPayload = result
                EventBus.getDefault().post(MessageEvent("local-information-updated"))
            }
        }

        fun updateLocation() {
            val loc = LocationHelper.lastKnownLocation(true)
            if (Utils.distance(loc, lastRequestLocation) < 200) {
                // We haven't moved far enough to request again.
                return
            }
            request()
        }
        // endregion

        // region Public
        fun getAlertSeverity(): Int {
            return latestPayload?.status?.severity ?: 0
        }

        fun getAgencies(): List<AgencyInformation> {
            return latestPayload?.agencies ?: listOf()
        }

        fun getValidNotices(): List<LocalNotice> {
            val viewedNotices = getViewedNotices()
            val result = mutableListOf<LocalNotice>()
            (latestPayload?.notices ?: return listOf()).forEach {
                if (!viewedNotices.contains(it.id)) {
                    result.add(it)
                }
            }
            return result
        }

        fun getViewedNotices(): MutableList<String> {
            val result = mutableListOf<String>()
            if (UserSettings.exists("local.viewedNotices")) {
                result.addAll(UserSettings.getList("local.viewedNotices", String::class.java))
            }
            return result
        }

        fun getRouteOverlays(): List<RouteOverlay> {
            return latestPayload?.routeOverlays ?: listOf()
        }

        fun getOfflineMaps(): List<OfflineMap> {
            return latestPayload?.offlineMaps ?: listOf()
        }

        fun closeNotice(noticeID: String) {
            // The newly closed ID goes first and earlier IDs follow; closing the same ID twice
            // stores it twice.
            val result = mutableListOf<String>()
            result.add(noticeID)
            result.addAll(getViewedNotices())
            UserSettings.setObject("local.viewedNotices", result)
        }

        fun start() {
            // Prevents a second timer and a second event-bus registration when start() is called
            // again.
            if (timer != null) {
                return
            }
            timer = Utils.setInterval({
                request()
            }, (1000 * 60))
            EventBus.getDefault().register(this)
        }

        fun stop() {
            if (timer != null) {
                timer!!.cancel()
                timer = null
            }
            EventBus.getDefault().unregister(this)
        }
        // endregion

        // region Event Handlers
        @Subscribe
        fun onMessageEvent(event: MessageEvent) {
            // Only location changes lead to a request; other keys, including this helper's own
            // update event, are ignored.
            if (event.key == "location-updated") {
                updateLocation()
            }
        }
        // endregion
    }
}

/*
 * Provides stateless helpers for map geometry, object copying and timers. Polylines decode into
 * the app's GeoCoordinate type, and distance and isWithinRegion work on those coordinates in
 * degrees. deepCopy copies an object through Gson JSON with the same date pattern as UserSettings.
 * setInterval and setTimeout each start their own Timer thread and return it so the caller can
 * cancel it.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.GsonBuilder
import com.soldeza.totaltransit.models.GeoCoordinate
import com.google.maps.android.PolyUtil
import java.util.Timer
import java.util.TimerTask

class Utils {
    companion object {
        fun decodePolyline(encodedPolyline: String?): List<GeoCoordinate> {
            if (encodedPolyline == null) {
                return emptyList()
            }

            // PolyUtil.decode reads Google's encoded polyline format into LatLng points, and a
            // null input returns an empty list.
            val decoded = PolyUtil.decode(encodedPolyline)
            val list = mutableListOf<GeoCoordinate>()
            for (latLng in decoded) {
                list.add(GeoCoordinate(latLng.latitude, latLng.longitude))
            }
            return list
        }

        /**
         * The copy is a JSON round trip, so only fields that Gson serializes carry over, and a
         * null original returns null.
         */
        fun <T> deepCopy(original: T?, classType: Class<T>): T? {
            if (original == null) {
                return null
            }

            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
            return gson.fromJson(gson.toJson(original), classType)
        }

        fun distance(start: GeoCoordinate, finish: GeoCoordinate): Double {
            val theta = start.longitude - finish.longitude
            // This uses the spherical law of cosines on angles converted from degrees to radians.
            var dist = Math.sin(start.latitude * Math.PI / 180) * Math.sin(finish.latitude * Math.PI / 180) + Math.cos(start.latitude * Math.PI / 180) * Math.cos(finish.latitude * Math.PI / 180) * Math.cos(theta * Math.PI / 180)
            // Rounding can push the cosine slightly above 1 for identical points, which would make
            // acos return NaN. The clamp makes that case yield 0.
            dist = Math.acos(Math.min(dist, 1.0))
            dist = dist * 180 / Math.PI
            // The angle in degrees is converted with 60 nautical miles per degree and 1.1515
            // statute miles per nautical mile, and then 1609.344 metres per mile. For example, 1°
            // of latitude gives 69.09 miles, which is about 111,190 m.
            dist = dist * 60 * 1.1515
            return dist * 1609.344
        }

        fun isWithinRegion(pointToCheck: GeoCoordinate, boundary: Array<Double>): Boolean {
            // The boundary is read as [north lat, west lon, south lat, east lon], and the
            // comparisons are strict, so points on an edge fall outside. For example, [10, 0, 5,
            // 20] contains (7, 10) but not (10, 10).
            return pointToCheck.latitude < boundary[0] && pointToCheck.latitude > boundary[2] && pointToCheck.longitude > boundary[1] && pointToCheck.longitude < boundary[3]
        }

        fun setInterval(action: () -> Unit, delay: Int): Timer {
            val timer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    action()
                }
            }
            // The first run comes after delay ms and then repeats every delay ms on the Timer's
            // background thread until the caller cancels the Timer. A delay of 0 or less makes
            // scheduleAtFixedRate throw IllegalArgumentException.
            timer.scheduleAtFixedRate(task, delay.toLong(), delay.toLong())
            return timer
        }

        fun setTimeout(action: () -> Unit, delay: Int): Timer {
            val timer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    action()
                }
            }
            // The action runs once on the Timer's thread. A negative delay throws
            // IllegalArgumentException, and the thread is not cancelled after the run.
            timer.schedule(task, delay.toLong())
            return timer
        }
    }
}

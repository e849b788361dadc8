/*
 * Builds an analytics record about the device, the app and, when known, an anonymized location,
 * and posts it to the tracker endpoint named by the record type. On first run a random identifier
 * is stored in user settings, and it is reused afterwards, so every record from one install shares
 * a user_id. The response from post is not read, and no callback is called.
 */
package com.soldeza.totaltransit.static_

import android.os.Build
import java.util.Locale
import java.util.UUID

class TrackerAction(private val isNew: Boolean, private val screenView: String?, private val eventName: String?): () -> Unit {
    override fun invoke() {
        // This must run before the params map below, whose !! relies on this key having been set.
        if (!UserSettings.exists("analytics-unique-id")) {
            val uniqueID = UUID.randomUUID().toString()
            UserSettings.setString("analytics-unique-id", uniqueID)
        }

        var device_dimensions_width: String
        var device_dimensions_height: String
        var device_dimensions_density: String
        run {
            val metrics = AppDelegate.applicationContext().resources.displayMetrics
            device_dimensions_width = metrics.widthPixels.toString()
            device_dimensions_height = metrics.heightPixels.toString()
            val density = metrics.density
            // Each bucket is chosen by its lower bound: e.g. a density of 2.625 becomes "xhdpi"
            // and 0.75 becomes "ldpi".
            device_dimensions_density = if (density >= 4.0) { "xxxhdpi" } else
                if (density >= 3.0) { "xxhdpi" } else
                    if (density >= 2.0) { "xhdpi" } else
                        if (density >= 1.5) { "hdpi" } else
                            if (density >= 1.0) { "mdpi" } else { "ldpi" }
        }

        val device_model = AppSettings.getDeviceName()
        val device_os = "Android"
        val device_os_version = Build.VERSION.RELEASE
        // If the system property is absent, a fixed browser-style string is sent instead.
        val user_agent = System.getProperty("http.agent") ?: "Mozilla/5.0 (Linux; Android 9; Pixel 2 XL Build/PPP3.180510.008; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/67.0.3396.87 Mobile Safari/537.36"

        val params = mutableMapOf(
            "user_id" to UserSettings.getString("analytics-unique-id")!!,
            "device_model" to device_model,
            "device_os" to device_os,
            "device_os_version" to device_os_version,
            "device_dimensions_width" to device_dimensions_width,
            "device_dimensions_height" to device_dimensions_height,
            "device_dimensions_density" to device_dimensions_density,
            "app_version" to AppSettings.appVersion(),
            "user_agent" to user_agent
        )

        var type = if (isNew) "new" else "heartbeat"

        val location = Global.currentLocation
        // Location fields are added only when a current location is known, and only in anonymized
        // form.
        if (location != null) {
            val anonymized = location.coordinate.anonymized()
            val anonymized_latitude = String.format(Locale.ENGLISH, "%.6f", anonymized.latitude)
            val anonymized_longitude = String.format(Locale.ENGLISH, "%.6f", anonymized.longitude)
            params.put("anonymized_latitude", anonymized_latitude)
            params.put("anonymized_longitude", anonymized_longitude)
        }

        // Later checks override the type. With both a screen and an event name, both fields are
        // sent and the type is "event". With neither, it stays "new" or "heartbeat".
        if (screenView != null) {
            params.put("screen_name", screenView)
            type = "screenView"
        }
        if (eventName != null) {
            params.put("event_name", eventName)
            type = "event"
        }

        val requestUrl = AppSettings.trackerRequestUrl() + type
        HttpRequest.post(requestUrl, params)
    }
}

/*
 * Holds app-wide constants and settings lookups, and routes every backend URL through server so
 * that a system property can redirect it. The device ID and device name are created on first use
 * and kept in UserSettings, so later calls return the stored value. Ads are shown unless a premium
 * purchase marker exists.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.GeoCoordinate
import com.jaredrummler.android.device.DeviceName
import java.util.Locale
import java.util.UUID

class AppSettings {
    companion object {
        fun appID(): String {
            return AppDelegate.applicationContext().packageName
        }
        fun appVersion(): String {
            val context = AppDelegate.applicationContext()
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // Returns the versionName of the installed package, looked up by this app's own
            // package name.
            return info.versionName
        }
        fun currentLocale(): String {
            return Locale.getDefault().toString()
        }
        fun deviceID(): String {
            // A random UUID is generated only when none is stored, so the ID stays the same across
            // calls and launches until the setting is removed.
            if(!UserSettings.exists("device/tracking-id")) {
                UserSettings.setString("device/tracking-id", UUID.randomUUID().toString())
            }
            // Falls back to an empty string only if the stored value reads back as null.
            return UserSettings.getString("device/tracking-id") ?: ""
        }
        fun getDeviceName(): String {
            if(!UserSettings.exists("global.deviceName")) {
                // Starts an asynchronous lookup. When its callback runs, it replaces the stored
                // name with the manufacturer followed by the model name, or with the model name
                // alone when no manufacturer is given.
                DeviceName.with(AppDelegate.applicationContext())
                    .request { deviceInfo, error ->
                        val manufacturerName = deviceInfo.manufacturer
                        val deviceName = deviceInfo.getName() ?: "Unknown device"

                        UserSettings.setString(
                            "global.deviceName",
                            if (manufacturerName != null) "$manufacturerName $deviceName" else deviceName
                        )
                    }
                // Meanwhile the synchronous name is stored and returned at once, so the first call
                // never waits for the lookup. A null name becomes Unknown device.
                val deviceName = DeviceName.getDeviceName() ?: "Unknown device"
                UserSettings.setString(
                    "global.deviceName",
                    deviceName
                )
                return deviceName
            }

            // This line is reached only when the key exists, and !! throws if the stored value
            // still reads back as null.
            return UserSettings.getString("global.deviceName")!!
        }

        var defaultLocation: GeoCoordinate = GeoCoordinate(51.50939, -0.1294)

        var appName: String = "UK Bus & Train Times"
        var feedbackEmail = "feedback@vendor.example"
        var admobUnitID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

        /**
         * These are getters rather than stored values, so the server property is read again on
         * every access.
         */
        val globalRequestUrl get() = server("https://global.backend.example/api/v2/")
        val webviewRequestUrl get() = server("https://geo.backend.example/views/")
        fun requestUrl(): String {
            return server("https://geo.backend.example/api/5.0/")
        }
        fun trackerRequestUrl(): String {
            return server("https://geo.backend.example/tracker/")
        }
        // The system property totaltransit.server (e.g. http://127.0.0.1:8080), when set, takes the
        // place of scheme and host in every backend URL above; unset, the URLs stand as written.
        private fun server(url: String): String {
            val server = System.getProperty("totaltransit.server") ?: return url
            // Worked example: if the property is a base URL ending in a slash, trimEnd drops that
            // slash. Everything after the backend URL's scheme and host, such as api/5.0/, is then
            // appended after a single slash.
            return server.trimEnd('/') + "/" + url.substringAfter("://").substringAfter('/')
        }
        val privacyPolicyUrl = "https://vendor.example/privacy"

        val twitterID: String = "ExampleHandle"
        val facebookID: String = "FACEBOOK_ID"

        fun shouldShowAds(): Boolean {
            // Only the presence of the key matters; its stored value is never read.
            return !UserSettings.exists("premium.purchased")
        }
    }
}

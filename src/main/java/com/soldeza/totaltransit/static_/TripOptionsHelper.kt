/*
 * Stores the routing mode and the travel-mode list as settings and reads them back, falling back
 * to defaults when nothing is stored.
 */
package com.soldeza.totaltransit.static_

import org.json.JSONArray

class TripOptionsHelper {
    companion object {
        fun setRoutingMode(routingMode: String) {
            UserSettings.setString("settings.routing-mode", routingMode)
        }

        fun setTravelModes(travelModes: MutableList<String>) {
            UserSettings.setObject("settings.travel-modes", travelModes)
        }

        fun getRoutingMode(): String {
            // Without a stored value the mode is "fastest".
            return if (UserSettings.exists("settings.routing-mode")) UserSettings.getString("settings.routing-mode")!! else "fastest"
        }

        fun getTravelModes(): MutableList<String> {
            var travelModes: MutableList<String> = mutableListOf("bus", "train", "metro", "ferry")
            if (UserSettings.exists("settings.travel-modes")) {
                travelModes = mutableListOf()
                // The stored travel modes are parsed as JSON array text; once a value exists, an
                // empty array gives an empty list, not the four defaults.
                val array = JSONArray(UserSettings.getString("settings.travel-modes"))
                for (i in 0 until array.length())
                    travelModes.add(array[i].toString())
            }
            return travelModes
        }
    }
}

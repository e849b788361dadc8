/*
 * Applies a per-stop route filter to departure boards. The filter is saved in UserSettings under
 * departure-filter plus the stop ID. filterDepartureBoard works on deep copies, keeping only
 * departures on chosen routes and dropping sections left empty, so the board passed in stays
 * unchanged. set and get store and load the chosen route names, and an empty list means no filter.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.DepartureBoard
import com.soldeza.totaltransit.models.DepartureBoardSection

class DepartureFilterHelper {
    companion object {
        fun filterDepartureBoard(stopID: String, board: DepartureBoard): DepartureBoard {
            val copy: DepartureBoard = Utils.deepCopy(board, DepartureBoard::class.java)!!
            val routesToShow = get(stopID)

            if (routesToShow.isEmpty()) {
                // With no filter, the original board is returned as it is rather than the copy. No
                // departure is dropped then, including subway departures with the statuses checked
                // below.
                return board
            }

            // The copy's sections are rebuilt from the original board, so each kept section is a
            // fresh deep copy holding only the matching departures.
            copy.sections = arrayListOf()
            board.sections.forEach {
                val sectionCopy = Utils.deepCopy(it, DepartureBoardSection::class.java)!!

                sectionCopy.departures = arrayListOf()
                it.departures.forEach { departure ->
                    if (!routesToShow.contains(departure.routeName))
                        return@forEach

                    // Subway departures that are cancelled, skipping stations or diverted are left
                    // out even on a chosen route, but only when a filter is set.
                    if (departure.transitMode == "subway"
                        && (departure.status == "CANCELLED"
                                || departure.status == "SKIPPING_STATIONS"
                                || departure.status == "DIVERTED")
                    )
                        return@forEach

                    sectionCopy.departures.add(departure)
                }

                // A section with no departures left is omitted entirely; for example, a section
                // whose routes are all unselected disappears from the copy.
                if (sectionCopy.departures.isEmpty())
                    return@forEach

                copy.sections.add(sectionCopy)
            }

            return copy
        }

        fun get(stopID: String): List<String> {
            val key = "departure-filter.$stopID"
            var routesToShow = emptyList<String>()

            if (UserSettings.exists(key)) {
                // !! assumes that a stored value reads back as an array of route names.
                routesToShow = UserSettings.getObject(
                    key,
                    Array<String>::class.java
                )!!.toList()
            }

            return routesToShow
        }

        fun set(stopID: String, routesToShow: List<String>) {
            val key = "departure-filter.$stopID"

            // The key is deleted instead of storing an empty list, so get's empty result keeps
            // meaning no filter.
            if (routesToShow.isEmpty()) {
                UserSettings.delete(key)
                return
            }

            UserSettings.setObject(key, routesToShow)
        }
    }
}

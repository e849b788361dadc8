/*
 * Holds a stop's departure board as sections of departures, along with alerts and update times. It
 * can merge all sections into one list ordered by expected or scheduled time, or count their
 * departures.
 */
package com.soldeza.totaltransit.models

import java.util.Date

class DepartureBoard {
    var alerts = emptyList<ServiceAlert>()
    var expiryDate: Date? = null
    lateinit var lastUpdatedTime: Timepoint
    var sections = mutableListOf<DepartureBoardSection>()
    lateinit var stopPoint: StopPoint

    fun getAllDepartures(): List<Departure> {
        // Both maps are keyed by departure id, so an id found in several sections appears once,
        // and the later section's departure replaces the earlier one.
        val allDepartures = mutableMapOf<String, Departure>()
        val allDeparturesSortTimes = mutableMapOf<String, Number>()

        if (sections.isEmpty()) {
            return emptyList()
        }

        sections.forEach { section ->
            if (section.departures.isEmpty()) {
                return@forEach
            }

            section.departures.forEach {
                allDepartures[it.id] = it
                allDeparturesSortTimes[it.id] = it.scheduledFor.seconds

                // The expected time overrides the scheduled time for sorting, so a departure
                // scheduled at 600 s but expected at 720 s sorts at 720.
                if (it.expectedAt != null) {
                    allDeparturesSortTimes[it.id] = it.expectedAt!!.seconds
                }
            }
        }

        // Sorting is by the truncated Int value, and sortedBy is stable, so ties keep insertion
        // order. toMap keeps the sorted order.
        val sortedValues = allDeparturesSortTimes.toList().sortedBy { (_, value) -> value.toInt() }.toMap()

        val departures = sortedValues.keys.map {
            allDepartures[it]!!
        }
        return departures
    }

    /**
     * Adds up each section's size, so an id repeated across sections is counted again, unlike in
     * getAllDepartures.
     */
    fun totalDepartures(): Int {
        var departureCount = 0
        sections.forEach{
            departureCount += it.departures.size
        }
        return departureCount
    }
}

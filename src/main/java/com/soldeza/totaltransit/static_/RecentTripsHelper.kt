/*
 * Keeps a most-recent-first history of up to ten trips under the "recent.trips" setting; every
 * operation reads the whole list through get, builds a new list and writes it back whole.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.Trip

class RecentTripsHelper {
    companion object {
        fun add(trip: Trip) {
            val trips: List<Trip> = get()
            var onLists = false
            // A trip whose id is already present stays where it is, so repeating a trip does not
            // move it to the front.
            for (recentTrip in trips) if(recentTrip.id == trip.id) onLists = true
            if(onLists) return
            var newTrips: MutableList<Trip> = mutableListOf()
            newTrips.add(trip)
            newTrips.addAll(trips)
            // With ten trips stored and one new one added, the eleventh and oldest entry is cut
            // off.
            if(newTrips.size > 10) newTrips = newTrips.subList(0, 10)
            UserSettings.setObject("recent.trips", newTrips)
        }

        fun eraseHistory() {
            UserSettings.delete("recent.trips")
        }

        fun get(): List<Trip> {
            var trips: List<Trip> = emptyList()
            try {
                if (UserSettings.exists("recent.trips"))
                    trips = UserSettings.getList("recent.trips", Trip::class.java)
            }
            catch (e: Exception) {
                // unreadable stored data falls back to an empty list
            }
            return trips
        }

        fun remove(id: String) {
            val trips: List<Trip> = get()
            val newTrips: MutableList<Trip> = mutableListOf()
            for (trip in trips) if(trip.id != id) newTrips.add(trip)
            UserSettings.setObject("recent.trips", newTrips)
        }
    }
}

/*
 * Holds bookmarked trips under "saved.trips" as an ordered list that get loads and set overwrites
 * whole. add puts the trip last and removes any earlier copy with the same id, while moveToTop,
 * remove and reorderList rebuild the list by id. A failing or unreadable read yields an empty
 * list, so the next write then starts from nothing.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.Trip

class SavedTripsHelper {
    companion object {
        fun add(trip: Trip) {
            // every time a trip is bookmarked, it's removed from somewhere in the list, and added back at the end.
            var trips: List<Trip> = get()
            var newTrips: MutableList<Trip> = mutableListOf()

            for (t in trips) {
                // Filtering by id also refreshes a stored trip, because the argument's copy
                // replaces the old one: stored A,B,C and add(B) saves A,C,B.
                if(t.id != trip.id)
                    newTrips.add(t)
            }

            newTrips.add(trip)

            set(newTrips)
        }

        fun exists(trip_id: String): Boolean {
            val trips: List<Trip> = get()
            for (t: Trip in trips) if (t.id == trip_id) return true
            return false
        }

        fun get(): List<Trip> {
            var trips: List<Trip> = emptyList()
            try {
                if(UserSettings.exists("saved.trips"))
                    trips = UserSettings.getList("saved.trips", Trip::class.java)
            }
            catch (e: Exception) {
                // unreadable stored data falls back to an empty list
            }
            return trips
        }

        fun getOne(trip_id: String): Trip? {
            for (trip: Trip in get()) if(trip.id == trip_id) return trip
            return null
        }

        fun moveToTop(id: String) {
            val list: List<Trip> = get()
            val new: MutableList<Trip> = mutableListOf()
            // Matching trips go first and the others follow unchanged; with no match the list is
            // written back as it was.
            for (trip: Trip in list) if(trip.id == id) new.add(trip)
            for (trip: Trip in list) if(trip.id != id) new.add(trip)
            set(new)
        }

        fun remove(trip_id: String) {
            val list: List<Trip> = get()
            var new: MutableList<Trip> = mutableListOf()
            for (trip: Trip in list) if(trip.id != trip_id) new.add(trip)
            set(new)
        }

        fun reorderList(trip_ids: MutableList<String>) {
            val list: List<Trip> = get()
            val new: MutableList<Trip> = mutableListOf()

            // Trips missing from trip_ids are deleted, and an empty trip_ids clears all bookmarks.
            for (id: String in trip_ids)
                for (trip: Trip in list)
                    if (id == trip.id) new.add(trip)

            set(new)
        }

        fun set(list: MutableList<Trip>) {
            UserSettings.setObject("saved.trips", list)
        }
    }
}

/*
 * Persists saved places as one list under "saved.places", read whole by get and rewritten whole by
 * set after each change. add replaces a place with the same id in its current position or appends
 * a new one, and moveToTop, remove and reorderList rebuild the list by id. get catches no errors,
 * so a failing read reaches the caller.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.Placemark

class SavedPlacesHelper {
    companion object {
        fun add(place: Placemark) {
            var list: List<Placemark> = get()
            var new: MutableList<Placemark> = mutableListOf()
            var exists = false
            for (s in list) {
                // A place with a known id replaces the stored copy in the same slot, so updating
                // it keeps its position.
                if(s.id == place.id) {
                    new.add(place)
                    exists = true
                }
                else {
                    new.add(s)
                }
            }
            if(!exists) {
                new.add(place)
            }
            set(new)
        }

        fun exists(place_id: String): Boolean {
            val list: List<Placemark> = get()

            for (s: Placemark in list)
                if (s.id == place_id) return true
            return false
        }

        fun get(): List<Placemark> {
            var list: List<Placemark> = emptyList()
            if (UserSettings.exists("saved.places"))
                list = UserSettings.getList("saved.places", Placemark::class.java)

            return list
        }

        fun getOne(id: String): Placemark? {
            for (place: Placemark in get())
                if(place.id == id) return place
            return null
        }

        fun moveToTop(id: String) {
            val list: List<Placemark> = get()
            val newlist: MutableList<Placemark> = mutableListOf()
            // Two passes: matching places first, then the rest in their stored order.
            for (place: Placemark in list) if(place.id == id) newlist.add(place)
            for (place: Placemark in list) if(place.id != id) newlist.add(place)
            set(newlist)
        }

        fun remove(id: String) {
            val list: List<Placemark> = get()
            var newlist: MutableList<Placemark> = mutableListOf()
            for (place: Placemark in list) if(place.id != id) newlist.add(place)
            set(newlist)
        }

        fun reorderList(ids: MutableList<String>) {
            val list: List<Placemark> = get()
            val newlist: MutableList<Placemark> = mutableListOf()

            // Only listed ids survive, in the order given; a place whose id is missing from ids is
            // removed from storage.
            for (id: String in ids)
                for (place: Placemark in list)
                    if (id == place.id) newlist.add(place)

            set(newlist)
        }

        fun set(list: MutableList<Placemark>) {
            UserSettings.setObject("saved.places", list)
        }
    }
}

/*
 * Stores an ordered list of live-tracking entries under "saved.live-tracking"; each change reads
 * the full list with get, filters or reorders it into a new list and writes that back through set.
 * Entries are matched by their id throughout, and get turns any read failure into an empty list,
 * so the next write then replaces whatever was stored.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.models.SavedLiveTracker
import com.soldeza.totaltransit.models.StopPoint

class SavedLiveTrackingHelper {
    companion object {
        fun add(stop: StopPoint, departure: Departure) {
            val tracker = SavedLiveTracker(stop, departure)
            val list: MutableList<SavedLiveTracker> = get()
            val new: MutableList<SavedLiveTracker> = mutableListOf()
            // Any entry with the same id as the new tracker is dropped first, so re-adding moves
            // it to the end instead of duplicating it.
            for (e: SavedLiveTracker in list) if (e.id != tracker.id) new.add(e)
            new.add(tracker)
            set(new)
        }

        fun exists(departure_id: String): Boolean {
            val list: List<SavedLiveTracker> = get()
            for (e: SavedLiveTracker in list)
                if (e.id == departure_id) return true
            return false
        }

        fun get(): MutableList<SavedLiveTracker> {
            var list: MutableList<SavedLiveTracker> = mutableListOf()
            try {
                if (UserSettings.exists("saved.live-tracking"))
                    list = UserSettings.getList("saved.live-tracking", SavedLiveTracker::class.java).toMutableList()
            } catch (e: Exception) {}
            return list
        }

        fun getOne(id: String): SavedLiveTracker? {
            for (tracker: SavedLiveTracker in get())
                if (tracker.id == id) return tracker
            return null
        }

        fun moveToTop(id: String) {
            val list: MutableList<SavedLiveTracker> = get()
            val new: MutableList<SavedLiveTracker> = mutableListOf()
            // Matching entries go first and the rest keep their order; an unknown id leaves the
            // order as it was.
            for (e: SavedLiveTracker in list) if (e.id == id) new.add(e)
            for (e: SavedLiveTracker in list) if (e.id != id) new.add(e)
            set(new)
        }

        fun remove(id: String) {
            val list: MutableList<SavedLiveTracker> = get()
            val new: MutableList<SavedLiveTracker> = mutableListOf()
            for (e: SavedLiveTracker in list) if (e.id != id) new.add(e)
            set(new)
        }

        fun reorderList(ids: MutableList<String>) {
            val list: MutableList<SavedLiveTracker> = get()
            val new: MutableList<SavedLiveTracker> = mutableListOf()
            // The output follows the order of ids, and entries whose id is not listed are dropped:
            // stored A,B,C with ids C,A saves C,A.
            for (key: String in ids)
                for (e: SavedLiveTracker in list)
                    if (key == e.id) new.add(e)
            set(new)
        }

        fun set(list: MutableList<SavedLiveTracker>) {
            UserSettings.setObject("saved.live-tracking", list)
        }
    }
}

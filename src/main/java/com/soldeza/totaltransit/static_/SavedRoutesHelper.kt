/*
 * Keeps saved routes as one ordered list under "saved.routes"; every change loads it with get,
 * builds a new list and stores that with set, so only the last list written is kept. Routes are
 * identified by id: add updates in place or appends, and the order changes only through moveToTop
 * or reorderList. get lets read errors propagate to the caller.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.Route

class SavedRoutesHelper {
    companion object {
        fun add(route: Route) {
            var list: List<Route> = get()
            var new: MutableList<Route> = mutableListOf()
            var exists = false
            for (saved in list) {
                // Re-adding a stored route overwrites it at its existing index rather than
                // appending a second copy.
                if(saved.id == route.id) {
                    new.add(route)
                    exists = true
                }
                else {
                    new.add(saved)
                }
            }
            if(!exists) {
                new.add(route)
            }
            set(new)
        }

        fun exists(id: String): Boolean {
            val list: List<Route> = get()
            for (s: Route in list)
                if (s.id == id) return true
            return false
        }

        fun get(): List<Route> {
            var list: List<Route> = emptyList()
            if (UserSettings.exists("saved.routes"))
                list = UserSettings.getList("saved.routes", Route::class.java)

            return list
        }

        fun getOne(id: String): Route? {
            for (route: Route in get())
                if(route.id == id) return route
            return null
        }

        fun moveToTop(id: String) {
            val list: List<Route> = get()
            val newlist: MutableList<Route> = mutableListOf()
            // If several stored routes share the id, all of them move up together, keeping their
            // relative order.
            for (route: Route in list) if(route.id == id) newlist.add(route)
            for (route: Route in list) if(route.id != id) newlist.add(route)
            set(newlist)
        }

        fun remove(id: String) {
            val list: List<Route> = get()
            var newlist: MutableList<Route> = mutableListOf()
            for (route: Route in list) if(route.id != id) newlist.add(route)
            set(newlist)
        }

        fun reorderList(ids: MutableList<String>) {
            val list: List<Route> = get()
            val newlist: MutableList<Route> = mutableListOf()

            // For each id every matching route is appended, so a repeated id in the argument saves
            // that route twice.
            for (id: String in ids)
                for (route: Route in list)
                    if (id == route.id) newlist.add(route)

            set(newlist)
        }

        fun set(list: MutableList<Route>) {
            UserSettings.setObject("saved.routes", list)
        }
    }
}

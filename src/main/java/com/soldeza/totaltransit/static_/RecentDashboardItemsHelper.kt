/*
 * Keeps a newest-first list of dashboard items under "dashboard-recent". Each add wraps a model in
 * a DashboardRecentItem stamped with the current time and passes it to save. Entries are matched
 * by id alone, so different models that share an id replace each other.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.DashboardRecentItem
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.Route
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.models.Trip
import java.util.ArrayList
import java.util.Date

class RecentDashboardItemsHelper {
    companion object {
        fun add(place: Placemark) {
            val item = DashboardRecentItem()
            item.id = place.id
            item.category = "stop"
            item.created = Date()
            item.place = place

            save(item)
        }

        fun add(stop: StopPoint) {
            val item = DashboardRecentItem()
            item.id = stop.id
            item.category = "stop"
            item.created = Date()
            item.stop = stop

            save(item)
        }

        fun add(trip: Trip) {
            val item = DashboardRecentItem()
            item.id = trip.id
            item.category = "trip"
            item.created = Date()
            item.trip = trip

            save(item)
        }

        fun add(route: Route) {
            val item = DashboardRecentItem()
            item.id = route.id
            item.category = "stop"
            item.created = Date()
            item.route = route

            save(item)
        }

        /**
         * Returns an empty list when the key is absent; otherwise it returns a copy of the stored
         * list.
         */
        fun get(): List<DashboardRecentItem> {
            var results: List<DashboardRecentItem> = listOf()

            if (UserSettings.exists("dashboard-recent")) {
                results = UserSettings.getList("dashboard-recent", DashboardRecentItem::class.java).toList()
            }
            return results
        }

        /**
         * Rewrites the list without the given id. An unknown id still triggers a rewrite, and on
         * an empty store an empty list is written, so the key then exists.
         */
        fun remove(id: String) {
            val recent: MutableList<DashboardRecentItem> = ArrayList()
            val recentList = get()
            for (item in recentList) {
                if (item.id != id) {
                    recent.add(item)
                }
            }

            UserSettings.setObject("dashboard-recent", recent)
        }

        fun eraseHistory() {
            UserSettings.delete("dashboard-recent")
        }

        /**
         * An id already stored moves to the front with its new contents, and the list is not
         * trimmed. A new id is prepended and the list is cut to 10. Example: with 10 stored, a new
         * id makes 11 and the oldest is dropped; re-adding the third item keeps 10, with that item
         * first.
         */
        fun save(newResult: DashboardRecentItem) {
            val results: MutableList<DashboardRecentItem> = ArrayList()
            val currentItems = get()
            var seen = false
            for (dashboardItem in currentItems) {
                if (dashboardItem.id == newResult.id) {
                    seen = true
                    break
                }
            }
            if (seen) {
                results.add(newResult)
                for (item in currentItems) {
                    if (item.id != newResult.id) {
                        results.add(item)
                    }
                }

                UserSettings.setObject("dashboard-recent", results)
            } else {
                results.add(newResult)
                results.addAll(currentItems)

                val limited: List<DashboardRecentItem> =
                    if (results.size > 10) results.subList(0, 10) else results

                UserSettings.setObject("dashboard-recent", limited)
            }
        }
    }
}

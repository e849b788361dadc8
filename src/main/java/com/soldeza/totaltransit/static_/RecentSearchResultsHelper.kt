/*
 * Keeps recent search results newest first under "recent.searchResults". A result whose id is
 * already stored moves to the front without trimming. A new result is prepended and the list is
 * cut to 10.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.SearchResult
import java.util.ArrayList

class RecentSearchResultsHelper {
    companion object {
        fun add(newResult: SearchResult) {
            // Current location, HOME, WORK, saved places and entries already marked recent are
            // never stored; these returns leave the list unchanged.
            if (newResult.id == "userLocation")
                return
            if (newResult.category == "recent")
                return
            if (newResult.id == "HOME")
                return
            if (newResult.id == "WORK")
                return
            if (newResult.category == "savedPlace")
                return

            // The caller's object is changed in place: it is relabelled "recent" and its
            // highlights are cleared before it is stored.
            newResult.category = "recent"
            newResult.highlightRanges = listOf()

            val results: MutableList<SearchResult> = ArrayList()
            val currentResults = get()

            var seen = false
            for (searchResult in currentResults) {
                if (searchResult.id == newResult.id) {
                    seen = true
                    break
                }
            }

            if (seen) {
                results.add(newResult)
                for (item in currentResults) {
                    if (item.id != newResult.id) {
                        results.add(item)
                    }
                }

                UserSettings.setObject("recent.searchResults", results)
            } else {
                results.add(newResult)
                results.addAll(currentResults)

                val limited: List<SearchResult> = if (results.size > 10) results.subList(0, 10) else results
                UserSettings.setObject("recent.searchResults", limited)
            }
        }

        /**
         * Returns an empty list when nothing is stored; otherwise it returns a copy of the stored
         * list.
         */
        fun get(): List<SearchResult> {
            var results: List<SearchResult> = listOf()

            if (UserSettings.exists("recent.searchResults")) {
                results = UserSettings.getList("recent.searchResults", SearchResult::class.java).toList()
            }
            return results
        }

        /**
         * Rewrites the list without the given id, so the key exists afterwards even if it held
         * nothing.
         */
        fun remove(id: String) {
            val recent: MutableList<SearchResult> = ArrayList()
            val recentList = get()
            for (item in recentList) {
                if (item.id != id) {
                    recent.add(item)
                }
            }

            UserSettings.setObject("recent.searchResults", recent)
        }

        fun eraseHistory() {
            UserSettings.delete("recent.searchResults")
        }
    }
}

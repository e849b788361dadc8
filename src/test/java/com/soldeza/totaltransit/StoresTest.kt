/*
 * Checks the rules kept by the saved and recent stores: how an existing id is treated, moving to
 * the top, reordering, removal, the ten-entry cap, and which search results are never recorded. It
 * also checks TripOptionsHelper's defaults and what it stores. The @Before hook puts each test in
 * TestSupport's ready state. The builders give places, trips and routes bare ids, so each
 * assertion follows ids and names only.
 */
package com.soldeza.totaltransit

import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.HighlightTextRange
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.Route
import com.soldeza.totaltransit.models.SearchResult
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.models.Trip
import com.soldeza.totaltransit.static_.RecentDashboardItemsHelper
import com.soldeza.totaltransit.static_.RecentSearchResultsHelper
import com.soldeza.totaltransit.static_.RecentTripsHelper
import com.soldeza.totaltransit.static_.SavedPlacesHelper
import com.soldeza.totaltransit.static_.SavedRoutesHelper
import com.soldeza.totaltransit.static_.SavedTripsHelper
import com.soldeza.totaltransit.static_.TripOptionsHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Job 17: the ordering, capping and dedup rules of the saved and recent stores, and TripOptionsHelper's defaults. */
@RunWith(AppTestRunner::class)
class StoresTest {
    @Before
    fun clear() = TestSupport.appReady()

    /**
     * All places share one coordinate, so only the id and name tell them apart.
     */
    private fun place(id: String, name: String = id) = Placemark(name, GeoCoordinate(51.5, -0.1)).also { it.id = id }
    private fun trip(id: String) = Trip().also { it.id = id }
    private fun route(id: String, name: String = id) = Route().also { it.id = id; it.name = name }

    @Test
    fun savedStoresUpdateInPlaceMoveToTopReorderAndRemove() {
        listOf("a", "b", "c").forEach { SavedPlacesHelper.add(place(it)) }
        SavedPlacesHelper.add(place("b", "B2"))
        // Adding an existing id replaces the entry in place: "b" becomes "B2" and keeps the middle
        // position.
        assertEquals(listOf("a", "B2", "c"), SavedPlacesHelper.get().map { it.name })
        SavedPlacesHelper.moveToTop("c")
        SavedPlacesHelper.remove("a")
        assertEquals(listOf("c", "b"), SavedPlacesHelper.get().map { it.id })
        // Reordering keeps only the listed ids that exist, in list order: "x" is ignored and "c",
        // which is not listed, is dropped.
        SavedPlacesHelper.reorderList(mutableListOf("b", "x"))
        assertEquals(listOf("b"), SavedPlacesHelper.get().map { it.id })

        listOf("1", "2", "3").forEach { SavedRoutesHelper.add(route(it)) }
        SavedRoutesHelper.add(route("2", "two"))
        SavedRoutesHelper.moveToTop("3")
        // The route re-added as "two" stays in place, and moveToTop then puts "3" in front.
        assertEquals(listOf("3", "1", "two"), SavedRoutesHelper.get().map { it.name })
        SavedRoutesHelper.reorderList(mutableListOf("1", "3"))
        SavedRoutesHelper.remove("3")
        assertEquals(listOf("1"), SavedRoutesHelper.get().map { it.id })

        listOf("t1", "t2", "t3").forEach { SavedTripsHelper.add(trip(it)) }
        SavedTripsHelper.add(trip("t1"))
        // A re-added trip goes to the end instead of staying in place.
        assertEquals(listOf("t2", "t3", "t1"), SavedTripsHelper.get().map { it.id })
        SavedTripsHelper.moveToTop("t3")
        SavedTripsHelper.remove("t2")
        assertEquals(listOf("t3", "t1"), SavedTripsHelper.get().map { it.id })
        SavedTripsHelper.reorderList(mutableListOf("t1"))
        // Reordering to t1 alone drops t3.
        assertEquals(listOf(true, false), listOf("t1", "t3").map { SavedTripsHelper.exists(it) })
    }

    @Test
    fun recentSearchResultsSkipOwnPlacesMoveRepeatsToTheFrontAndKeepTen() {
        val skipped = listOf(SearchResult(place("userLocation")), SearchResult(place("HOME")), SearchResult(place("WORK")),
            SearchResult(place("s")).also { it.category = "savedPlace" }, SearchResult(place("r")).also { it.category = "recent" })
        skipped.forEach { RecentSearchResultsHelper.add(it) }
        // The user location, home, work, saved places and entries already marked recent are never
        // recorded.
        assertEquals(emptyList<String>(), RecentSearchResultsHelper.get().map { it.id })

        (1..12).forEach { RecentSearchResultsHelper.add(SearchResult(place("p$it")).also { r -> r.highlightRanges = listOf(HighlightTextRange()) }) }
        // Twelve additions keep the newest ten, newest first, so p1 and p2 are gone.
        assertEquals((12 downTo 3).map { "p$it" }, RecentSearchResultsHelper.get().map { it.id })
        RecentSearchResultsHelper.add(SearchResult(place("p5")))
        RecentSearchResultsHelper.remove("p12")
        val recent = RecentSearchResultsHelper.get()
        // Re-adding p5 moves it to the front, and removing p12 leaves nine entries.
        assertEquals(listOf("p5", "p11", "p10", "p9", "p8", "p7", "p6", "p4", "p3"), recent.map { it.id })
        assertEquals(setOf("recent"), recent.map { it.category }.toSet())
        // Stored results are recategorised as "recent" and lose their highlight ranges.
        assertEquals(0, recent.sumOf { it.highlightRanges.size })
    }

    @Test
    fun recentTripsAndDashboardItemsPutTheNewestFirstAndKeepTen() {
        (1..11).forEach { RecentTripsHelper.add(trip("t$it")) }
        RecentTripsHelper.add(trip("t5"))
        // Re-adding t5 leaves the order unchanged, and the eleventh trip pushes out t1.
        assertEquals((11 downTo 2).map { "t$it" }, RecentTripsHelper.get().map { it.id })
        RecentTripsHelper.remove("t11")
        assertEquals("t10", RecentTripsHelper.get().first().id)

        (1..10).forEach { RecentDashboardItemsHelper.add(place("d$it")) }
        RecentDashboardItemsHelper.add(route("r"))
        // The route r pushes out d1. A stop with the existing id d5 replaces that entry and moves
        // it to the front, and the trip with id r does the same for the route.
        RecentDashboardItemsHelper.add(StopPoint().also { it.id = "d5"; it.name = "Stop"; it.coordinate = GeoCoordinate(51.5, -0.1) })
        RecentDashboardItemsHelper.add(trip("r"))
        val items = RecentDashboardItemsHelper.get()
        assertEquals(listOf("r", "d5", "d10", "d9", "d8", "d7", "d6", "d4", "d3", "d2"), items.map { it.id })
        assertEquals(listOf("trip", "stop"), items.take(2).map { it.category })
        RecentDashboardItemsHelper.remove("r")
        // After r is removed, a new route goes in front of d5.
        RecentDashboardItemsHelper.add(route("q"))
        assertEquals(listOf("q" to "stop", "d5" to "stop"), RecentDashboardItemsHelper.get().take(2).map { it.id to it.category })
    }

    @Test
    fun tripOptionsDefaultToEveryModeAndFastestUntilStored() {
        assertEquals(listOf("bus", "train", "metro", "ferry"), TripOptionsHelper.getTravelModes())
        assertEquals("fastest", TripOptionsHelper.getRoutingMode())
        TripOptionsHelper.setTravelModes(mutableListOf())
        TripOptionsHelper.setRoutingMode("fewer_transfers")
        // A stored empty list stays empty instead of falling back to every mode.
        assertEquals(emptyList<String>(), TripOptionsHelper.getTravelModes())
        assertEquals("fewer_transfers", TripOptionsHelper.getRoutingMode())
    }
}

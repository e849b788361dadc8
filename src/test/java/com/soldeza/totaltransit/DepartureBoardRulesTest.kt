/*
 * Tests the departure board model rules, mostly without opening any screen. Boards are built in
 * memory with the dep and board helpers, so every time and status is known in advance. The tests
 * check how getAllDepartures merges sections, how DepartureFilterHelper narrows a board by the
 * route names stored for a stop, and how DepartureBoardControlCenter keeps fetched boards in its
 * currentBoards map, keyed by stop id, until their expiry date.
 */
package com.soldeza.totaltransit

import com.google.gson.Gson
import com.soldeza.totaltransit.models.Departure
import com.soldeza.totaltransit.models.DepartureBoard
import com.soldeza.totaltransit.models.DepartureBoardSection
import com.soldeza.totaltransit.models.Timepoint
import com.soldeza.totaltransit.static_.DepartureBoardControlCenter
import com.soldeza.totaltransit.static_.DepartureFilterHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** Jobs 17 and 18 as the boards use them: DepartureBoard ordering, DepartureFilterHelper, DepartureBoardControlCenter's cache. */
@RunWith(AppTestRunner::class)
class DepartureBoardRulesTest {
    /**
     * Times are plain seconds in Timepoint; expectedAt stays null unless given, so ordering falls
     * back to scheduledFor.
     */
    private fun dep(id: String, at: Int, expected: Int? = null, route: String = "11", mode: String = "bus", status: String? = null) = Departure().apply {
        this.id = id; routeName = route; transitMode = mode; this.status = status
        scheduledFor = Timepoint().apply { seconds = at }
        expectedAt = expected?.let { Timepoint().apply { seconds = it } }
    }

    private fun board(vararg sections: List<Departure>) = DepartureBoard().apply {
        this.sections = sections.mapIndexed { i, list -> DepartureBoardSection().apply { id = "s$i"; departures = list.toMutableList() } }.toMutableList()
    }

    @Test
    fun allDeparturesAreMergedByIdAndOrderedByExpectedElseScheduledTime() {
        // Departure a appears in two sections, b is scheduled at 100 but expected at 400, and the
        // middle section is empty.
        val board = board(listOf(dep("a", 300), dep("b", 100, expected = 400), dep("c", 200)), emptyList(), listOf(dep("a", 50), dep("d", 200)))
        val all = board.getAllDepartures()
        // The duplicate a is kept once, as the copy scheduled at 50 (checked next); the sort keys
        // are a 50, c 200, d 200 and b 400, with c staying before d at the tie.
        assertEquals(listOf("a", "c", "d", "b"), all.map { it.id })
        assertEquals(50, all[0].scheduledFor.seconds)
        // totalDepartures counts each entry in every section, the duplicate included: 3 + 0 + 2 =
        // 5.
        assertEquals(5, board.totalDepartures())
        assertTrue(DepartureBoard().getAllDepartures().isEmpty())
        val section = Gson().fromJson("""{"id":"s","routesToDisplay":[{"id":"bus-11","name":"11"}]}""", DepartureBoardSection::class.java)
        assertEquals("11", section.routesToDisplay.single().name)
    }

    @Test
    fun filterKeepsChosenRoutesAndDropsDisruptedSubwayRuns() {
        TestSupport.appReady()
        val board = board(listOf(dep("a", 1, status = "CANCELLED"), dep("b", 2, route = "139")),
            listOf("CANCELLED", "SKIPPING_STATIONS", "DIVERTED", "DELAYED").mapIndexed { i, s -> dep("j$i", i, route = "Jubilee", mode = "subway", status = s) },
            listOf(dep("c", 3, route = "139")))
        DepartureFilterHelper.set("stop", emptyList())
        // With an empty route filter the very same board object comes back, not a copy.
        assertSame(board, DepartureFilterHelper.filterDepartureBoard("stop", board))
        DepartureFilterHelper.set("stop", listOf("11", "Jubilee"))
        val filtered = DepartureFilterHelper.filterDepartureBoard("stop", board)
        // Only routes 11 and Jubilee stay, and the last section, holding route 139 only,
        // disappears; of the subway runs only the DELAYED j3 is kept, while the cancelled bus run
        // a stays.
        assertEquals(listOf(listOf("a"), listOf("j3")), filtered.sections.map { s -> s.departures.map { it.id } })
        // Filtering leaves the source board untouched: still 2 + 4 + 1 = 7 departures.
        assertEquals(7, board.totalDepartures())
        DepartureFilterHelper.set("stop", emptyList())
        assertSame(board, DepartureFilterHelper.filterDepartureBoard("stop", board))
    }

    @Test
    fun controlCenterStampsBoardsForThirtySecondsAndReplacesStaleOnes() {
        val stop = BoardSupport.stop("trafalgar", "bus-trafalgar-sq")
        val boards = DepartureBoardControlCenter.currentBoards
        // The shared cache is emptied first so the first request has to fetch.
        boards.clear()
        // The callbacks may run on another thread, so the list must be safe to append to from
        // there.
        val got = CopyOnWriteArrayList<DepartureBoard>()
        DepartureBoardControlCenter.request(stop, {}) { got += it }
        TestSupport.waitFor("a board") { got.isNotEmpty() }
        assertEquals(stop.id, got.single().stopPoint.id)
        assertSame(got.single(), boards[stop.id])
        // A fresh board expires about 30 seconds after its fetch; the 5 second slack covers the
        // time spent before this check.
        assertTrue(got.single().expiryDate!!.time - System.currentTimeMillis() in 25_000..30_000)
        // a board fetched just now is served from the cache
        DepartureBoardControlCenter.request(stop, {}) { got += it }
        TestSupport.waitFor("the cached board") { got.size == 2 }
        assertSame(got[0], got[1])

        // This entry expired 40 seconds ago, so the next request must fetch again and overwrite it
        // in the cache.
        val stale = DepartureBoard().apply { expiryDate = Date(System.currentTimeMillis() - 40_000) }
        boards[stop.id] = stale
        got.clear()
        DepartureBoardControlCenter.request(stop, {}) { got += it }
        TestSupport.waitFor("a new board") { got.isNotEmpty() }
        assertNotSame(stale, got.single())
        assertSame(got.single(), boards[stop.id])
    }
}

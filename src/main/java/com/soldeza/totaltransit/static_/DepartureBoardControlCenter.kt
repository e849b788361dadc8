/*
 * Serves departure boards from an in-memory cache keyed by stop ID and refreshes them from the
 * network. requestMultipleBoards runs on a new thread: it evicts old entries, reports cached
 * boards that are still fresh right away, then requests every stop that is missing or near expiry.
 * It reports again as each response arrives. Each fetched board is stamped to expire 30 seconds
 * after arrival, and request wraps all this for a single stop, forwarding only that stop's board.
 */
package com.soldeza.totaltransit.static_

import com.soldeza.totaltransit.models.DepartureBoard
import com.soldeza.totaltransit.models.StopPoint
import org.joda.time.DateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.concurrent.thread

class DepartureBoardControlCenter {
    companion object {
        var currentBoards: ConcurrentMap<String, DepartureBoard> = ConcurrentHashMap()

        private fun requestMultipleBoards(requestedStops: List<StopPoint>, failure: (String) -> Unit, callback: (List<DepartureBoard>) -> Unit) {
            thread {
                // Remove expired boards
                val expiredBoardKeys = arrayListOf<String>()
                // Eviction uses minusSeconds(30) while the freshness test below uses minusSeconds(25), so a kept board
                // is not always reported as fresh. expiryDate!! throws for a stored board without
                // one.
                currentBoards.forEach { (key, board) ->
                    if (board.expiryDate!! < DateTime.now().minusSeconds(30).toDate())
                        expiredBoardKeys.add(key)
                }
                // Evicted stops count as uncached below, so they get a full new request rather
                // than a soft update.
                expiredBoardKeys.forEach { currentBoards.remove(it) }

                // Callback with fresh boards
                run {
                    val freshBoards = arrayListOf<DepartureBoard>()

                    requestedStops.forEach {
                        if (currentBoards.containsKey(it.id)) {
                            val board = currentBoards[it.id]!!

                            // Worked example: a board fetched at time t expires at t+30. It is
                            // soft-updated from t+25, reported as fresh until t+55 and evicted
                            // after t+60.
                            if (board.expiryDate!! > DateTime.now().minusSeconds(25).toDate())
                                freshBoards.add(board)
                        }
                    }

                    // When no cached board is fresh nothing is sent here, so the caller's first
                    // callback comes from the network.
                    if (freshBoards.size > 0) {
                        callback(freshBoards)
                    }
                }

                val stopsToRequest = arrayListOf<StopPoint>()

                requestedStops.forEach {
                    var shouldRequestNewBoard = false
                    var boardNeedsSoftUpdate = false

                    if (currentBoards.containsKey(it.id)) {
                        val board = currentBoards[it.id]!!
                        // A cached board is requested again once its expiry passes the plusSeconds(5)
                        // threshold, while the cached copy keeps being served.
                        if (board.expiryDate!! < DateTime.now().plusSeconds(5).toDate())
                            boardNeedsSoftUpdate = true
                    } else {
                        shouldRequestNewBoard = true
                    }

                    if (boardNeedsSoftUpdate || shouldRequestNewBoard)
                        stopsToRequest.add(it)
                }

                // Each stop gets its own request, and failure is passed to every one of them, so
                // it can be called once per failed stop while the other stops still call back.
                stopsToRequest.forEach { stopToRequest ->
                    HttpRequest.departures(stopToRequest, { freshBoard ->
                        freshBoard.expiryDate = DateTime.now().plusSeconds(30).toDate()

                        // The response is stored with its new 30-second expiry and overwrites any
                        // older board for that stop.
                        currentBoards[stopToRequest.id] = freshBoard

                        val freshBoards = arrayListOf<DepartureBoard>()
                        // Each response reports every requested stop that has a board so far. With
                        // three uncached stops, the callback fires with one, two, then three
                        // boards as the responses arrive.
                        stopsToRequest.forEach { stop ->
                            if (currentBoards.containsKey(stop.id)) {
                                freshBoards.add(currentBoards[stop.id]!!)
                            }
                        }

                        callback(freshBoards)
                    }, failure)
                }
            }
        }

        fun request(stop: StopPoint, failure: (String) -> Unit, callback: (DepartureBoard)->Unit) {
            // callback can run twice (cache, then refresh); a failed request calls failure.
            requestMultipleBoards(arrayListOf(stop), failure) {
                // The list passed in is ignored and the board is read from the map again by stop
                // ID, so nothing is forwarded if the entry is absent.
                if (currentBoards.containsKey(stop.id)) {
                    val board = currentBoards[stop.id]!!
                    callback(board)
                }
            }
        }
    }
}

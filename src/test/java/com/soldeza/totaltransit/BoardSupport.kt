package com.soldeza.totaltransit

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import backend.Backend
import com.google.gson.Gson
import com.soldeza.totaltransit.models.SearchResult
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.static_.AppSettings
import com.soldeza.totaltransit.static_.HttpRequest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors

/** Shared steps of the board tests: a stop as the app's search finds it, and screens opened as their callers open them. */
object BoardSupport {
    fun stop(query: String, id: String): StopPoint {
        TestSupport.appReady()
        var found: List<SearchResult>? = null
        HttpRequest.searchStops(query, AppSettings.defaultLocation, { _, results -> found = results }, {})
        TestSupport.waitFor("stop $id") { found != null }
        return found!!.first { it.id == id }.stopPoint!!
    }

    fun stopJson(json: String): StopPoint = Gson().fromJson(json, StopPoint::class.java)

    /** BaseActivity.displayDepartureBoard from the main screen, then the board it asked for. */
    fun board(stop: StopPoint): Activity {
        TestSupport.appReady()
        val main = TestSupport.start(MainScreen::class.java)
        while (TestSupport.nextStarted() != null) Unit
        main.displayDepartureBoard(stop)
        return follow()
    }

    /** Starts the screen the app asked for last, with the app's own intent. */
    @Suppress("UNCHECKED_CAST")
    fun follow(intent: Intent = TestSupport.nextStarted()!!): Activity =
        TestSupport.start(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    fun rows(screen: Activity, id: Int = R.id.tblView): List<View> {
        val list = screen.findViewById<ListView>(id)
        TestSupport.waitFor("rows") { list.adapter != null && list.adapter.count > 0 }
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    /** The texts a row shows, also when the row is not on screen. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** Runs [block] while the app's server answers each request (given its path and query) with [answer]. */
internal fun <T> answering(answer: (String) -> ByteArray, block: () -> T): T {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { ex -> answer(ex.requestURI.toString()).let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { out -> out.write(it) } } }
    server.start()
    System.setProperty("totaltransit.server", "http://127.0.0.1:${server.address.port}")
    try { return block() } finally { System.setProperty("totaltransit.server", Backend.start()); server.stop(0) }
}

/** The backend stand-in's own answer to a request. */
internal fun backend(request: String) = URL(Backend.start() + request).readBytes()

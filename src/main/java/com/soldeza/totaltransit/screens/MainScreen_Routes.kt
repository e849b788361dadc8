/*
 * Shows a list of transit routes near the user, or the results of a route search typed into the
 * activity's search bar. Location events from EventBus and changes to the query start HTTP
 * requests, and their callbacks build TableItem lists that populateTable hands to the ListView's
 * TableAdapter. Each request is tagged with a fresh ID or with its query, so answers that arrive
 * after a newer request are dropped. The isSearching flag stops nearby-route refreshes from
 * overwriting search results while a query is active. The loading, error and table frames are
 * switched so that one of them is visible at a time.
 */
package com.soldeza.totaltransit.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.MessageEvent
import com.soldeza.totaltransit.models.OfflineMap
import com.soldeza.totaltransit.models.Route
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.LocationHelper
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.static_.Utils
import com.soldeza.totaltransit.ui.TransitIcon
import com.soldeza.totaltransit.ui.UIUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import com.soldeza.totaltransit.static_.setOnClick

import java.util.ArrayList
import java.util.UUID

class MainScreen_Routes : Fragment() {
    companion object {
        fun newInstance(): MainScreen_Routes {
            return MainScreen_Routes()
        }
    }

    /**
     * One row of the table. cellType is "header" (title text only) or "route" (route must be set,
     * because getView unwraps it with !!).
     */
    data class TableItem(var cellType: String, var title: String = "", var route: Route? = null, var map: OfflineMap? = null, var status: String? = null)
    class TableAdapter(private val activity: MainScreen, private val fragment: MainScreen_Routes, private var items: List<TableItem>) : BaseAdapter() {

        override fun getCount(): Int {
            return items.count()
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getItem(i: Int): Any {
            return items[i]
        }

        /**
         * Header and route rows are inflated afresh on every call rather than reusing convertView,
         * so no text colour set on an earlier row carries over.
         */
        override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View {
            var view = convertView
            val item = items[i]
            if (item.cellType == "header") {
                view = activity.layoutInflater.inflate(R.layout.view_table_header, null)
                view.findViewById<TextView>(R.id.lblHeaderTitle).setText(item.title)
            }
            if (item.cellType == "route") {
                view = activity.layoutInflater.inflate(R.layout.tablerow_route, null)
                val route = item.route!!
                val ivTransitIcon = view.findViewById<ImageView>(R.id.ivTransitIcon)
                val lblLineName = view.findViewById<TextView>(R.id.lblLineName)
                val lblDestination = view.findViewById<TextView>(R.id.lblDestination)
                val vwLineColor = view.findViewById<LinearLayout>(R.id.vwLineColor)
                ivTransitIcon.setImageResource(TransitIcon.transparentCircular(route.transitMode, route.icon))
                lblLineName.text = route.formattedName()
                lblDestination.text = route.description

                val uiColor = route.uiColor()
                ivTransitIcon.setBackgroundColor(uiColor)
                vwLineColor.setBackgroundColor(uiColor)
                lblLineName.setTextColor(uiColor)

                // With exactly one alert, its localised title replaces the description and its
                // severity sets the colour. With no alerts, the description stays. With two or
                // more alerts, a generic message is shown and severity stays 1, so the text keeps
                // its default colour.
                var severity: Int

                if (route.alerts.count() == 1) {
                    val alert = route.alerts[0]
                    lblDestination.text = l10n.text(alert.title)
                    severity = alert.severity
                } else severity = 1

                if (route.alerts.count() > 1) lblDestination.text = l10n.text("serviceAlerts_title_multipleAlerts")

                // Severity 2 is shown in amber, 3 in red
                if (severity == 2) lblDestination.setTextColor(ContextCompat.getColor(view.context, R.color.statusAmber))
                if (severity == 3) lblDestination.setTextColor(ContextCompat.getColor(view.context, R.color.statusRed))

                // Tapping a route row opens RouteMapScreen with that row's route.
                view.setOnClick { activity.displayScreen(RouteMapScreen::class.java, item.route) }
            }
            return view!!
        }

        /**
         * Replaces the whole list and makes the ListView redraw. populateTable uses this once an
         * adapter exists.
         */
        fun refill(newItems: List<TableItem>) {
            items = newItems
            notifyDataSetChanged()
        }
    }

    /**
     * Set on the first onActivityCreated. Because the instance is retained, later calls re-apply
     * only the theme and skip the one-time setup below.
     */
    private var activityLoaded = false
    /**
     * Where the last nearby-routes request was triggered by a location event. Moves of less than
     * 100 (as measured by Utils.distance) from here are ignored.
     */
    private var lastRequestLocation = GeoCoordinate()
    lateinit var searchbar: SearchView
    private var layout: View? = null

    /**
     * ID of the newest nearby-routes request. Only a response carrying this ID is used.
     */
    private var lastRequestID = ""
    private var nearbyRoutes: List<Route> = listOf()
    /**
     * True while the search bar holds non-blank text. updateList does nothing while it is set.
     */
    private var isSearching = false
    /**
     * The trimmed query whose results may be shown, or null when no search is active. Search
     * responses for any other query are discarded.
     */
    private var currentSearchQuery: String? = null
    private var downloadedOfflineMaps: MutableMap<String, OfflineMap> = linkedMapOf()
    private var currentlyDownloadingMapIDs: MutableList<String> = ArrayList()

    // NETWORK METHODS //
    private fun locationUpdated() {
        // Example: moving 50 from lastRequestLocation returns here with no request. Moving 150
        // stores the new point and fetches again.
        if (Global.currentLocation == null) return
        if (Utils.distance(Global.currentLocation!!.coordinate, lastRequestLocation) < 100) return

        lastRequestLocation = Global.currentLocation!!.coordinate
        requestNearbyRoutes()
    }

    internal fun populateTable(items: List<TableItem>) {
        // If the fragment is not attached to an activity yet, or the table view cannot be found,
        // this retries every 1000 ms until it can show the items.
        if (activity == null) { Utils.setTimeout({ populateTable(items) }, 1000); return }
        activity!!.runOnUiThread {
            //Load the data for the user
            if (requireView().findViewById<ListView>(R.id.tblView) == null) {
                Utils.setTimeout({ populateTable(items) }, 1000)
                return@runOnUiThread
            }

            // The first call creates the adapter. Later calls reuse it through refill, so the
            // ListView keeps its listener and adapter.
            if (requireView().findViewById<ListView>(R.id.tblView).adapter == null) {
                requireView().findViewById<ListView>(R.id.tblView).adapter = TableAdapter(activity as MainScreen, this, items)
            } else {
                (requireView().findViewById<ListView>(R.id.tblView).adapter as TableAdapter).refill(items)
            }

            showTable()
        }
    }

    /**
     * withLoading shows the loading frame first. Only the initial request in onActivityCreated
     * passes true, so later refreshes update the table in place.
     */
    private fun requestNearbyRoutes(withLoading: Boolean = false) {
        if (withLoading) showLoading()
        val coordinate = LocationHelper.lastKnownLocation(true)
        // A new ID for each call means a slower, older response cannot replace the result of a
        // newer request.
        lastRequestID = UUID.randomUUID().toString()
        HttpRequest.nearbyRoutes(coordinate, lastRequestID, success = { routes: List<Route>, usedRequestID: String ->
            if (usedRequestID != lastRequestID) return@nearbyRoutes
            nearbyRoutes = routes
            updateList()
        },
                failure = { if (activity != null) showError(l10n.text("[network_error]")) })
    }


    // DISPLAY METHODS //
    private fun showError(message: String) {
        // Shows only the error frame. This is reached from a failed nearby-routes request.
        activity!!.runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.frameError).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.frameBoard).visibility = View.GONE
        }
    }


    private fun showLoading() {
        activity!!.runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLoading).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.frameBoard).visibility = View.GONE
        }
    }


    private fun showTable() {
        activity!!.runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.frameBoard).visibility = View.VISIBLE
        }
    }


    /**
     * Returns early during a search, so nearby results that arrive late do not replace the search
     * results shown. An empty nearbyRoutes gives an empty list with no header, which is still
     * shown as the table.
     */
    private fun updateList() {
        if (isSearching) return
        val items: ArrayList<TableItem> = arrayListOf()

        //Nearby Routes
        if (nearbyRoutes.isNotEmpty()) items.add(TableItem("header", l10n.text("[nearby_routes]")))
        for (r in nearbyRoutes) {
            items.add(TableItem("route", route = r))
        }

        populateTable(items)
    }


    // OVERRIDE METHODS //
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The screen theme and title are set on every call, before the one-time guard, so they
        // come back each time the activity is recreated.
        UIUtils.setScreenTheme(activity as MainScreen, l10n.text("[routePatterns]"), R.color.routesPrimary, R.color.routesDark)

        if (activityLoaded) return
        activityLoaded = true

        //Initialise searchbar
        searchbar = activity!!.findViewById(R.id.searchbar)
        searchbar.queryHint = l10n.text("[search_for_routes]")
        searchbar.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Every change to the text starts a new search, so results follow each keystroke.
                searchRequest(searchbar.query.toString())
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                searchRequest(searchbar.query.toString())
                searchbar.clearFocus()
                // Returning false leaves the SearchView's default submit handling in place after
                // focus is cleared.
                return false
            }
        })

        // Closing the search bar ends the search and rebuilds the list from the stored
        // nearbyRoutes, without a new request. Returning false lets the SearchView clear and close
        // as usual.
        searchbar.setOnCloseListener {
            isSearching = false
            updateList()
            false
        }

        //Clear the searchbar focus when the list is scrolled
        requireView().findViewById<ListView>(R.id.tblView).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
                searchbar.clearFocus()
            }

            override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
        })

        requestNearbyRoutes(true)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives activity recreation, which is why layout and activityLoaded keep
        // their values.
        retainInstance = true
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated layout is cached and returned again, so the retained instance keeps the
        // ListView that its listeners and adapter were attached to.
        if (layout == null) {
            layout = inflater.inflate(R.layout.fragment_mainscreen_routes, container, false)
        }
        return layout
    }


    // MESSAGE EVENTS
    @Subscribe
    fun onMessageEvent(event: MessageEvent) {
        // "location-updated" may trigger a new nearby-routes request. "local-information-updated"
        // only rebuilds the list from data already loaded.
        if (event.key == "location-updated") locationUpdated()
        if (event.key == "local-information-updated") updateList()
    }


    override fun onPause() {
        super.onPause()
        // Events are received only between onResume and onPause. The registration is balanced with
        // onResume.
        EventBus.getDefault().unregister(this)
    }


    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }


    // SEARCHING //
    fun searchRequest(q: String) {
        // isSearching comes from the raw text, so a query of only spaces counts as not searching
        // and takes the empty-query path below.
        isSearching = q.isNotBlank()
        val query = q.trim()

        // An empty query requests nearby routes again only if a search query was set before.
        // Otherwise nothing is requested. Clearing the query drops any answer still on its way.
        if (query.isEmpty()) {
            if (currentSearchQuery != null) requestNearbyRoutes()
            currentSearchQuery = null
            return
        }

        showLoading()
        val coordinate = LocationHelper.lastKnownLocation(true)
        // The query is stored before the request goes out, so a response for an older query fails
        // the check in the success callback.
        currentSearchQuery = query

        // An empty result list still gives a table with just the search results header.
        HttpRequest.searchRoutes(query, coordinate, success = { routes: List<Route>, usedQuery: String ->
            if (usedQuery != currentSearchQuery) return@searchRoutes
            val items: ArrayList<TableItem> = arrayListOf()

            //Search results
            items.add(TableItem("header", l10n.text("[search_results]")))
            for (r in routes) items.add(TableItem("route", route = r))
            populateTable(items)
        },
                failure = {
                    // A failure of the current query ends the search, so updateList shows the
                    // nearby routes asked for instead.
                    if (query == currentSearchQuery) isSearching = false
                    requestNearbyRoutes()
                })
    }
}

/*
 * Runs the trip-planning screen: the user picks a start place, a destination and a time, and the
 * screen shows trips from HttpRequest.trips, or recent trips, in a ListView. The place and time
 * fields are tripStart, tripFinish, tripDate, tripTimeMode and isNow. The buttons, the date
 * picker, the options sheet, imports and onResume each change these fields and then call
 * updateControls. updateControls redraws the labels and calls requestTrips once both places are
 * set. A successful search fills currentTripResults and calls updateTable, which builds TableItem
 * rows for TableAdapter; updatePanels keeps one of four frames visible. Place search runs in
 * SearchScreen: searchMode records which field was being chosen, and onResume reads the answer
 * from Global.searchResult.
 */
package com.soldeza.totaltransit.screens

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.MessageEvent
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.SearchResult
import com.soldeza.totaltransit.models.Trip
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.static_.RecentTripsHelper
import com.soldeza.totaltransit.static_.Utils
import com.soldeza.totaltransit.static_.setOnClick
import com.soldeza.totaltransit.ui.DatePickerActionSheet
import com.soldeza.totaltransit.ui.TransitIcon
import com.soldeza.totaltransit.ui.TripOptionsActionSheet
import com.soldeza.totaltransit.ui.UIUtils
import org.apmem.tools.layouts.FlowLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime
import java.util.Date

/**
 * With retainInstance set, one instance and its cached layout outlive activity recreation, so its
 * fields act as the screen's lasting state.
 */
class MainScreen_PlanTrip : Fragment() {

    /**
     * cellType is either "header" or "trip". title is used only by header rows, and trip and
     * isRecent only by trip rows.
     */
    data class TableItem(var cellType:String, var title: String, var trip: Trip? = null, var isRecent:Boolean = false)

    // Some properties
    private var activityLoaded = false
    /**
     * Inflated once in onCreateView and returned again on later calls, so the views and listeners
     * set up earlier stay in place.
     */
    private var layout: View? = null
    /**
     * Message for the error panel; when it is null, updatePanels shows the "[no_trips]" text
     * instead.
     */
    private var currentError: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment object, with the trip fields and the cached layout, across activity
        // recreation; the activityLoaded guard and the layout cache depend on this.
        retainInstance = true
    }

    /**
     * Placemarks with id "userLocation", "HOME" or "WORK" get their own icon and colour in
     * updateControls, and "userLocation" also gets its name patched in requestTrips.
     */
    private var tripStart: Placemark? = null
    private var tripFinish: Placemark? = null
    /**
     * Either "depart" or "arrive". Only "arrive" changes the label wording, and the value is
     * passed as is to HttpRequest.trips.
     */
    var tripTimeMode: String = "depart"
    var tripDate = Date()
    /**
     * While true, tripDate is reset to the current time before each request and on resume, and the
     * label reads leave or arrive now; the rewind and fast-forward buttons set it to false.
     */
    var isNow = true
    /**
     * Recent trips come from RecentTripsHelper, and current results come from the last successful
     * search; updateTable uses the current results whenever that list is not empty.
     */
    private var recentTripResults = listOf<Trip>()
    private var currentTripResults = listOf<Trip>()
    /**
     * Set to "start" or "finish" just before SearchScreen opens, so onResume knows which field
     * Global.searchResult should fill.
     */
    private var searchMode: String? = null

    companion object {
        fun newInstance():MainScreen_PlanTrip {
            return MainScreen_PlanTrip()
        }
    }

    /**
     * Backs the menu's clear action. It resets the trip to its defaults, with the start falling
     * back to the current location if there is one. Because tripFinish is now null, updateControls
     * only redraws and does not search. updateTable then finds no current results and shows the
     * recent trips, or the intro panel when there are none.
     */
    private fun clearSearchResults() {
        tripStart = null
        tripFinish = null
        tripTimeMode = "depart"
        tripDate = Date()
        /**
         * Set the "from" field to the current location if it is known.
         */
        val currentLocation = Global.currentLocation
        if (currentLocation != null) {
            tripStart = currentLocation
        }
        searchMode = null
        currentError = null
        recentTripResults = RecentTripsHelper.get()
        currentTripResults = listOf()
        updateControls()
        updateTable()
    }

    /**
     * Precondition: both places must be set. If one is missing, a dialog with only a cancel button
     * is shown and no request is made.
     */
    private fun requestTrips() {

        // Verify trip points
        if (tripStart == null) {
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle(l10n.text("[dialog_start_location_not_set_title]"))
            alertDialog.setMessage(l10n.text("[dialog_start_location_not_set_description]"))
            alertDialog.setNegativeButton(l10n.text("[cancel]")) { _: DialogInterface, _: Int -> }
            alertDialog.create().show()
            return
        }
        if (tripFinish == null) {
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle(l10n.text("[dialog_destination_not_set_header]"))
            alertDialog.setMessage(l10n.text("[dialog_destination_not_set_description]"))
            alertDialog.setNegativeButton(l10n.text("[cancel]")) { _: DialogInterface, _: Int -> }
            alertDialog.create().show()
            return
        }

        // Prep the from/to points
        val tripStart = Utils.deepCopy(this.tripStart!!, Placemark::class.java)!!
        val tripFinish = Utils.deepCopy(this.tripFinish!!, Placemark::class.java)!!

        // Patch the name
        if (tripStart.id == "userLocation") {
            tripStart.name = l10n.text("[unknown_address]")
            if (Global.currentLocation!!.address != null) {
                tripStart.name = Global.currentLocation!!.address!!
            }
        }
        if (tripFinish.id == "userLocation") {
            tripFinish.name = l10n.text("[unknown_address]")
            if (Global.currentLocation!!.address != null) {
                tripFinish.name = Global.currentLocation!!.address!!
            }
        }

        // Update date to reflect "now"
        if (isNow) {
            tripDate = Date()
        }

        // Go!
        updatePanels("loading")
        // The error callback does not switch threads itself, because updatePanels already posts
        // its work to the UI thread. Trips that come while the screen is away are dropped; onResume
        // asks for them again.
        HttpRequest.trips(tripStart, tripFinish, tripDate, tripTimeMode, { trips ->
            activity?.runOnUiThread {
                if (trips.isEmpty()) {
                    currentError = l10n.text("[no_trips]")
                    updatePanels("error")
                    return@runOnUiThread
                }
                currentError = null
                currentTripResults = trips
                updateTable(true)
            }
        }, {
            currentError = it
            updatePanels("error")
        })
    }

    /**
     * Swaps the two places, including a null one, so a start without a destination becomes a
     * destination without a start. updateControls searches again only if both places are set.
     */
    private fun swap() {
        val tmp = tripFinish
        tripFinish = tripStart
        tripStart = tmp
        updateControls()
    }

    /**
     * When the options sheet calls back, updateControls redraws the labels and, if both places are
     * set, searches again.
     */
    private fun tripOptions() {
        TripOptionsActionSheet.show(this.activity as MainScreen) {
            updateControls()
        }
    }

    /**
     * Every change of place or time passes through here. Each row is first reset to its
     * placeholder text, icon and colour and then overridden for a set place, so a place cleared to
     * null returns to the placeholder. The block runs on the UI thread and needs both the activity
     * and the view to exist.
     */
    internal fun updateControls() {

        // Runs on the UI thread
        this.activity!!.runOnUiThread {

            // Start/finish text
            this.view!!.findViewById<ImageView>(R.id.iconStart).setImageResource(R.mipmap.plantrip_ic_search_inactive)
            this.view!!.findViewById<TextView>(R.id.lblStart).text = l10n.text("[set_start]")
            this.view!!.findViewById<TextView>(R.id.lblStart).setTextColor(UIUtils.getColorFromID(R.color.placeholderText))
            this.view!!.findViewById<ImageView>(R.id.iconFinish).setImageResource(R.mipmap.plantrip_ic_search_inactive)
            this.view!!.findViewById<TextView>(R.id.lblFinish).text = l10n.text("[set_destination]")
            this.view!!.findViewById<TextView>(R.id.lblFinish).setTextColor(UIUtils.getColorFromID(R.color.placeholderText))
            // The generic result icon is set first, and the checks for the special ids then
            // replace it; "userLocation" also gets the location colour.
            if (tripStart != null) {
                this.view!!.findViewById<TextView>(R.id.lblStart).text = tripStart!!.name
                this.view!!.findViewById<ImageView>(R.id.iconStart).setImageResource(R.mipmap.plantrip_ic_searchresult)
                this.view!!.findViewById<TextView>(R.id.lblStart).setTextColor(UIUtils.getColorFromID(R.color.primaryText))
                if (tripStart!!.id == "userLocation") {
                    this.view!!.findViewById<ImageView>(R.id.iconStart).setImageResource(R.mipmap.plantrip_ic_mylocation)
                    this.view!!.findViewById<TextView>(R.id.lblStart).setTextColor(UIUtils.getColorFromID(R.color.location))
                }
                if (tripStart!!.id == "HOME") {
                    this.view!!.findViewById<ImageView>(R.id.iconStart).setImageResource(R.mipmap.plantrip_ic_home)
                    this.view!!.findViewById<TextView>(R.id.lblStart).setTextColor(UIUtils.getColorFromID(R.color.primaryText))
                }
                if (tripStart!!.id == "WORK") {
                    this.view!!.findViewById<ImageView>(R.id.iconStart).setImageResource(R.mipmap.plantrip_ic_work)
                    this.view!!.findViewById<TextView>(R.id.lblStart).setTextColor(UIUtils.getColorFromID(R.color.primaryText))
                }
            }
            if (tripFinish != null) {
                this.view!!.findViewById<TextView>(R.id.lblFinish).text = tripFinish!!.name
                this.view!!.findViewById<ImageView>(R.id.iconFinish).setImageResource(R.mipmap.plantrip_ic_searchresult)
                this.view!!.findViewById<TextView>(R.id.lblFinish).setTextColor(UIUtils.getColorFromID(R.color.primaryText))
                if (tripFinish!!.id == "userLocation") {
                    this.view!!.findViewById<ImageView>(R.id.iconFinish).setImageResource(R.mipmap.plantrip_ic_mylocation)
                    this.view!!.findViewById<TextView>(R.id.lblFinish).setTextColor(UIUtils.getColorFromID(R.color.location))
                }
                if (tripFinish!!.id == "HOME") {
                    this.view!!.findViewById<ImageView>(R.id.iconFinish).setImageResource(R.mipmap.plantrip_ic_home)
                    this.view!!.findViewById<TextView>(R.id.lblFinish).setTextColor(UIUtils.getColorFromID(R.color.primaryText))
                }
                if (tripFinish!!.id == "WORK") {
                    this.view!!.findViewById<ImageView>(R.id.iconFinish).setImageResource(R.mipmap.plantrip_ic_work)
                    this.view!!.findViewById<TextView>(R.id.lblFinish).setTextColor(UIUtils.getColorFromID(R.color.primaryText))
                }
            }

            // Date/time umbrella text
            var dateTimeText = l10n.text("[leave_x]", l10n.Dates.format(tripDate))
            if (tripTimeMode == "arrive") dateTimeText = l10n.text("[arrive_x]", l10n.Dates.format(tripDate))

            // Date/time dynamic text
            val tripMoment = DateTime(tripDate)
            if (tripMoment.dayOfYear == DateTime().minusDays(1).dayOfYear) {
                dateTimeText = l10n.text("[leave_yesterday_at_x]", l10n.Dates.format(tripDate, "time"))
                if (tripTimeMode == "arrive") dateTimeText = l10n.text("[arrive_yesterday_at_x]", l10n.Dates.format(tripDate, "time"))
            }
            if (tripMoment.dayOfYear == DateTime().dayOfYear) {
                dateTimeText = l10n.text("[leave_today_at_x]", l10n.Dates.format(tripDate, "time"))
                if (tripTimeMode == "arrive") dateTimeText = l10n.text("[arrive_today_at_x]", l10n.Dates.format(tripDate, "time"))
            }
            if (tripMoment.dayOfYear == DateTime().plusDays(1).dayOfYear) {
                dateTimeText = l10n.text("[leave_tomorrow_at_x]", l10n.Dates.format(tripDate, "time"))
                if (tripTimeMode == "arrive") dateTimeText = l10n.text("[arrive_tomorrow_at_x]", l10n.Dates.format(tripDate, "time"))
            }

            // Date/time manual override
            if (isNow) {
                dateTimeText = l10n.text("[leave_now]")
                if (tripTimeMode == "arrive") {
                    dateTimeText = l10n.text("[arrive_now]")
                }
            }

            // Set UI
            this.view!!.findViewById<TextView>(R.id.lblDateTime).text = dateTimeText

            // Re-do the trip
            if (tripStart != null && tripFinish != null) {
                requestTrips()
            }

        }

    }

    /**
     * Shows exactly one of the four frames for "intro", "loading", "error" or "table", and does
     * nothing for any other name. While the fragment has no activity or is not added, it tries
     * again every 1000 ms until it is attached.
     */
    private fun updatePanels(panel:String) {

        // Queue a wait if needed
        if (activity == null || !isAdded) {
            Utils.setTimeout({
                updatePanels(panel)
            }, 1000)
            return
        }

        // Run
        activity!!.runOnUiThread {
            if (panel == "intro") {
                this.view!!.findViewById<FrameLayout>(R.id.frameNoTrips).visibility = View.VISIBLE
                this.view!!.findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
                this.view!!.findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
                this.view!!.findViewById<FrameLayout>(R.id.frameTable).visibility = View.GONE
                return@runOnUiThread
            }
            if (panel == "loading") {
                this.view!!.findViewById<FrameLayout>(R.id.frameNoTrips).visibility = View.GONE
                this.view!!.findViewById<FrameLayout>(R.id.frameLoading).visibility = View.VISIBLE
                this.view!!.findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
                this.view!!.findViewById<FrameLayout>(R.id.frameTable).visibility = View.GONE
                return@runOnUiThread
            }
            if (panel == "error") {
                // The error text is currentError if it is set, and "[no_trips]" otherwise.
                var error = l10n.text("[no_trips]")
                if (currentError != null) {
                    error = currentError!!
                }
                this.view!!.findViewById<FrameLayout>(R.id.frameNoTrips).visibility = View.GONE
                this.view!!.findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
                this.view!!.findViewById<FrameLayout>(R.id.frameError).visibility = View.VISIBLE
                this.view!!.findViewById<FrameLayout>(R.id.frameTable).visibility = View.GONE
                this.view!!.findViewById<TextView>(R.id.lblError).text = error
                return@runOnUiThread
            }
            if (panel == "table") {
                this.view!!.findViewById<FrameLayout>(R.id.frameNoTrips).visibility = View.GONE
                this.view!!.findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
                this.view!!.findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
                this.view!!.findViewById<FrameLayout>(R.id.frameTable).visibility = View.VISIBLE
                return@runOnUiThread
            }
        }
    }

    /**
     * Picks the rows to show: current results win over recent trips. For example, 3 recent trips
     * and no results give a "[recent_trips]" header and 3 rows with isRecent true, while 2 results
     * give a "[search_results]" header and 2 rows with isRecent false. If both lists are empty,
     * the intro panel is shown instead.
     */
    private fun updateTable(animation:Boolean = false) {

        // Prevent errors with the view not being present yet.
        this.view!!.findViewById<ListView>(R.id.tblView) ?: return

        // Refresh the options menu
        this.activity!!.supportInvalidateOptionsMenu()

        // Set the header
        var headerText: String
        var data = mutableListOf<Trip>()
        headerText = l10n.text("[recent_trips]")
        var isRecent = true
        if (!recentTripResults.isEmpty()) {
            data = recentTripResults.toMutableList()
        }
        if (!currentTripResults.isEmpty()) {
            data = currentTripResults.toMutableList()
            headerText = l10n.text("[search_results]")
            isRecent = false
        }

        // If the current data is empty, show the "intro"
        if (data.size == 0) {
            updatePanels("intro")
            return
        }

        // Create the data table
        var tableItems = mutableListOf<TableItem>()
        // Row 0 is the header, and trips follow in list order, so adapter position n+1 holds
        // data[n].
        tableItems.add(TableItem("header", headerText))
        for (trip in data) {
            tableItems.add(TableItem("trip", "", trip, isRecent))
        }

        // Provide the data source
        val table = this.view!!.findViewById<ListView>(R.id.tblView)
        // A new adapter is built on every call instead of refilling the old one, and the isRecent
        // flag travels inside each row.
        table.adapter = TableAdapter(
                this.activity as MainScreen,
                this,
                tableItems)

        // Did we update the table?
        updatePanels("table")

        // Animate?
        if (animation) {
            val fadeIn = AnimationUtils.loadAnimation(activity, R.anim.abc_fade_in)
            this.view!!.findViewById<ListView>(R.id.tblView).startAnimation(fadeIn)
        }

    }

    /**
     * Builds every row by inflating a new view in getView; the passed-in convertView is never
     * reused. getItemId returns the position itself.
     */
    class TableAdapter(
            private val activity:MainScreen,
            private val fragment: MainScreen_PlanTrip,
            private var items:MutableList<MainScreen_PlanTrip.TableItem>): BaseAdapter() {

        override fun getItemId(position: Int): Long { return position.toLong() }
        override fun getCount(): Int { return items.size }
        override fun getItem(position: Int): Any {  return items[position] }

        /**
         * updateTable only builds "header" and "trip" rows, so one of the two branches below
         * always sets convertView before the final `!!`.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            // Prep
            val item = items[position]
            var convertView = convertView

            // Header
            if (item.cellType == "header") {
                convertView = activity.layoutInflater.inflate(R.layout.view_table_header_small, null)
                convertView.findViewById<TextView>(R.id.lblHeaderTitle).text = item.title
            }

            // Trip results
            if(item.cellType == "trip") {

                val trip = item.trip!!
                convertView = activity.layoutInflater.inflate(R.layout.tablerow_trip_summary, null)
                val vwTripDetails = convertView.findViewById<LinearLayout>(R.id.vwTripDetails)
                val vwRecentTripDetails = convertView.findViewById<LinearLayout>(R.id.vwRecentTripDetails)
                val lblRecentTripDetails = convertView.findViewById<TextView>(R.id.lblRecentTripDetails)
                val lblStartTime = convertView.findViewById<TextView>(R.id.lblStartTime)
                val lblStartLocation = convertView.findViewById<TextView>(R.id.lblStartLocation)
                val lblStartDate = convertView.findViewById<TextView>(R.id.lblStartDate)
                val lblFinishTime = convertView.findViewById<TextView>(R.id.lblFinishTime)
                val lblFinishLocation = convertView.findViewById<TextView>(R.id.lblFinishLocation)
                val lblFinishDate = convertView.findViewById<TextView>(R.id.lblFinishDate)
                val vwTripDates = convertView.findViewById<View>(R.id.vwTripDates)
                val lblFare = convertView.findViewById<TextView>(R.id.lblFare)
                val lblDuration = convertView.findViewById<TextView>(R.id.lblDuration)
                val lblDurationMinText = convertView.findViewById<TextView>(R.id.lblDurationMinText)
                val vwLegs = convertView.findViewById<FlowLayout>(R.id.vwLegs)

                // Set the basic trip details
                lblStartTime.text = trip.start.time.formattedWithScale()
                lblStartLocation.text = trip.start.name
                lblFinishTime.text = trip.finish.time.formattedWithScale()
                lblFinishLocation.text = trip.finish.name

                // If this is a recent trip, show just the start/stop
                lblRecentTripDetails.text = trip.start.name + "  →  " + trip.finish.name

                // Set fare
                if (trip.fare != null) {
                    lblFare.visibility = View.VISIBLE
                    lblFare.text = trip.fare
                }

                // Set dates as needed
                val startNotToday = DateTime(trip.start.time.isoTime).toLocalDate() != DateTime().toLocalDate()
                val finishNotToday = DateTime(trip.finish.time.isoTime).toLocalDate() != DateTime().toLocalDate()
                if (finishNotToday || startNotToday) {
                    vwTripDates.visibility = View.VISIBLE
                    lblStartDate.visibility = View.VISIBLE
                    lblStartDate.text = l10n.Dates.format(trip.start.time.isoTime, "date-friendly")
                    if (DateTime(trip.start.time.isoTime).toLocalDate() != DateTime(trip.finish.time.isoTime).toLocalDate()) {
                        lblFinishDate.visibility = View.VISIBLE
                        lblFinishDate.text = l10n.Dates.format(trip.finish.time.isoTime, "date-friendly")
                    }
                }

                // Set duration and units
                lblDuration.text = l10n.Dates.duration(trip.duration.minutes)
                if (trip.duration.minutes < 60) {
                    lblDurationMinText.visibility = View.VISIBLE
                }

                // Show icons
                var index = 0
                for (leg in trip.legs) {

                    // Some definitions
                    val legIcon = activity.layoutInflater.inflate(R.layout.view_plantrip_legicon, null)
                    val vwLine = legIcon.findViewById<FrameLayout>(R.id.vwLine)
                    val ivTransitIcon = legIcon.findViewById<LinearLayout>(R.id.ivTransitIcon)
                    val lblLineName = legIcon.findViewById<TextView>(R.id.lblLineName)
                    val vwSeparator = legIcon.findViewById<LinearLayout>(R.id.vwSeparator)
                    val vwWalk = legIcon.findViewById<FrameLayout>(R.id.vwWalk)
                    val lblWalkTime = legIcon.findViewById<TextView>(R.id.lblWalkTime)

                    // Switch walking
                    if (leg.mode == "walking") {
                        val duration = leg.duration

                        // Highlight the walk time if over 15 minutes
                        vwLine.visibility = View.GONE
                        lblWalkTime.text = duration.minutes.toString()
                        if (duration.minutes > 15) {
                            lblWalkTime.setTextColor(UIUtils.getColorFromID(R.color.due))
                        }
                    }

                    // Switch transit
                    if (leg.mode == "transit") {
                        // Transit legs must have transitDetails, because of the `!!`.
                        val route = leg.transitDetails!!.route

                        // Set the name and color
                        vwWalk.visibility = View.GONE
                        vwLine.setBackgroundColor(route.uiColor())
                        lblLineName.setTextColor(route.uiTextColor())
                        ivTransitIcon.setBackgroundResource(TransitIcon.transparentSquare(route.transitMode, route.icon))
                        lblLineName.text = route.formattedName()

                        // Hide the text if we have a good icon
                        if (route.icon == "gb.national-rail") {
                            lblLineName.visibility = View.GONE
                        }

                    }

                    // If this is the last line, hide the separator
                    if (index == trip.legs.size - 1) {
                        vwSeparator.visibility = View.GONE
                    }

                    // Add the view
                    vwLegs.addView(legIcon, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    index++

                }

                // Hide trip view and dates view as needed
                if (item.isRecent) {
                    vwRecentTripDetails.visibility = View.VISIBLE
                    vwTripDetails.visibility = View.GONE
                    vwTripDates.visibility = View.GONE
                }

                // Add a click event
                convertView.setOnClick {
                    RecentTripsHelper.add(trip)
                    this.activity.displayScreen(TripItineraryScreen::class.java, trip)
                }

            }

            // Return the cell
            return convertView!!

        }

        // Refill the data
        fun refill(newItems:MutableList<MainScreen_PlanTrip.TableItem>) {
            items = newItems
            notifyDataSetChanged()
        }

    }

    ////
    //// Import date/time/start/finish points
    fun importPlacesFromOtherScreens(start:Placemark, finish:Placemark) {
        Utils.setTimeout({
            this.tripStart = start
            this.tripFinish = finish
            this.tripDate = Date()
            this.tripTimeMode = "depart"
            updateControls()
        }, 400)
    }

    /**
     * The theme is applied on every call, but the listeners are attached only the first time,
     * because the retained fragment returns the same layout whose buttons still hold them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        ////
        //// Set the screen theme
        UIUtils.setScreenTheme(this.activity as MainScreen, l10n.text("directions"), R.color.plantripPrimary, R.color.plantripDark)

        // Only run this section once
        if (activityLoaded) {
            return
        }
        activityLoaded = true

        ////
        //// Start click event
        this.view!!.findViewById<Button>(R.id.btnStart).setOnClick {
            searchMode = "start"
            val intent = Intent(activity, SearchScreen::class.java)
            intent.putExtra("params", "showMap")
            intent.putExtra("title", l10n.text("[set_start]"))
            if (tripStart != null) {
                intent.putExtra("passedInSearchResult", Gson().toJson(SearchResult(tripStart!!)))
            }
            startActivity(intent)
        }

        ////
        //// Finish click event
        this.view!!.findViewById<Button>(R.id.btnFinish).setOnClick {
            // Same flow as the start button, with searchMode "finish" and the current destination
            // passed as JSON.
            searchMode = "finish"
            val intent = Intent(activity, SearchScreen::class.java)
            intent.putExtra("params", "showMap")
            intent.putExtra("title", l10n.text("[choose_destination]"))
            if (tripFinish != null) {
                intent.putExtra("passedInSearchResult", Gson().toJson(SearchResult(tripFinish!!)))
            }
            startActivity(intent)
        }

        ////
        //// Time/date click events
        this.view!!.findViewById<Button>(R.id.btnTripOptions).setOnClick {
            tripOptions()
        }
        this.view!!.findViewById<Button>(R.id.btnSwap).setOnClick {
            swap()
        }
        // Moves the time 15 minutes earlier, for example from 10:00 to 09:45. Turning off isNow
        // stops later searches and resumes from resetting the time to now.
        this.view!!.findViewById<Button>(R.id.btnRewind).setOnClick {
            tripDate = DateTime(tripDate).minusMinutes(15).toDate()
            isNow = false
            updateControls()
        }
        this.view!!.findViewById<Button>(R.id.btnDateTime).setOnClick {
            // The picker's callback sets the date, mode and now flag together and then searches
            // again; mode must not be null because of the `!!`.
            val datePicker = DatePickerActionSheet(activity as MainScreen)
            datePicker.showWithOptions(tripDate, tripTimeMode, R.color.plantripPrimary,{ newDateTime, mode, now ->
                tripDate = newDateTime
                tripTimeMode = mode!!
                isNow = now
                updateControls()
            })
        }
        this.view!!.findViewById<Button>(R.id.btnFastForward).setOnClick {
            // Moves the time 15 minutes later, for example from 10:00 to 10:15, with isNow turned
            // off as for rewind.
            tripDate = DateTime(tripDate).plusMinutes(15).toDate()
            isNow = false
            updateControls()
        }
    }

    /**
     * The layout is inflated only on the first call, and the same view is returned after
     * recreation.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (layout == null) {
            layout = inflater.inflate(R.layout.fragment_mainscreen_plan_trip, container, false)
        }

        // Set top right menu items
        setHasOptionsMenu(true)

        // All done
        return layout
    }

    /**
     * The clear menu is inflated only while there are current search results; updateTable
     * invalidates the menu so this runs again.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!currentTripResults.isEmpty()) {
            inflater.inflate(R.menu.menu_plantrip, menu)
        }
    }

    /**
     * The clear action resets the search, and the item is then passed on to the base class.
     */
    override fun onOptionsItemSelected(item:MenuItem): Boolean {
        if (item.itemId == R.id.menuaction_clear) {
            clearSearchResults()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Unregistering here, paired with registering in onResume, means location events arrive only
     * while the screen is resumed.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)

        // Set the start location to the current location if it's undefined
        if (tripStart == null) {
            val location = Global.currentLocation
            if (location != null) {
                tripStart = location
            }
        }

        // Reflect changes made in the search screen
        if (Global.searchResult != null) {
            if (searchMode == "start") {
                tripStart = Global.searchResult!!.toPlacemark()
            }
            if (searchMode == "finish") {
                tripFinish = Global.searchResult!!.toPlacemark()
            }
            Global.searchResult = null
            updateControls()
            return
        }

        // Force a new calendar date if needed
        if (isNow) {
            tripDate = Date()
        }

        // Update controls
        updateControls()
        // Recent trips are reloaded on each ordinary resume, so a trip stored by a tap shows up
        // when the user comes back.
        recentTripResults = RecentTripsHelper.get()
        updateTable()
    }

    /**
     * Delivered only while registered between onResume and onPause. On "location-updated" it fills
     * the start only if it is still null, so a place the user chose is never overwritten.
     */
    @Subscribe
    fun onMessageEvent(event: MessageEvent) {

        // Check if we need to fill in the departure field
        if (event.key == "location-updated") {
            if (tripStart == null) {
                tripStart = Global.currentLocation
                updateControls()
            }
        }

    }


}

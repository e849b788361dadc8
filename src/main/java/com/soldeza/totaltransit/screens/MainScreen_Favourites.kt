/*
 * Shows the user's favourites as one scrolling list: saved stops, home, work and other places,
 * saved trips and live-tracked vehicles, each section under a header row. updateTable reads every
 * saved-data helper, flattens the data into SavedTableItem rows that carry only ids and display
 * text, and hands them to FavouritesAdapter, which looks the full objects up again by id as it
 * draws each row. A tap on a row calls back into primaryAction, and the row's popup menu calls
 * deleteItem or moveToTop; each of these writes through a helper or UserSettings and then rebuilds
 * the table. Picking a place goes through SearchScreen: searchType records what the search was
 * for, and onResume passes Global.searchResult on to searchResultChosen.
 */
package com.soldeza.totaltransit.screens

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.SavedLiveTracker
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.models.Trip
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.SavedLiveTrackingHelper
import com.soldeza.totaltransit.static_.SavedPlacesHelper
import com.soldeza.totaltransit.static_.SavedStopsHelper
import com.soldeza.totaltransit.static_.SavedTripsHelper
import com.soldeza.totaltransit.static_.UserSettings
import com.soldeza.totaltransit.static_.Utils
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.ui.TransitIcon
import com.soldeza.totaltransit.ui.UIUtils
import com.soldeza.totaltransit.static_.setOnClick
import java.util.UUID
import com.google.gson.Gson

class MainScreen_Favourites : Fragment() {
    /**
     * The inflated root view is kept here so onCreateView hands back the same view each time
     * instead of inflating a new one.
     */
    private var layout: View? = null
    /**
     * Set by primaryAction to "home", "work" or "add_place" just before SearchScreen is started.
     * searchResultChosen reads it when the fragment resumes to decide where the chosen result is
     * stored.
     */
    private var searchType: String? = null
    private var activityLoaded = false
    /**
     * These four lists are cleared and reloaded from their helpers on every updateTable call.
     */
    private var savedStops: List<StopPoint> = emptyList()
    private var savedTrips: List<Trip> = emptyList()
    private var savedPlaces: List<Placemark> = emptyList()
    private var savedLiveProgress: List<SavedLiveTracker> = emptyList()

    // item_type can be either "header" "stop" "place" "vehicle" or "trip"
    // Items only keep the id; the full objects are looked up with SavedStopsHelper.getOne(id) etc etc so that nothing is stored twice
    data class SavedTableItem(var id: String, var item_type: String, var title: String, var subtitle: String?)

    /**
     * Precondition: Global.searchResult is non-null, which onResume checks. The result is cleared
     * straight away so a later onResume does not handle the same search again.
     */
    private fun searchResultChosen()
    {
        val result = Global.searchResult!!
        Global.searchResult = null

        // A result for the user's own location has no useful text of its own. It takes the current
        // address, or a localized placeholder if there is none, and Global.currentLocation must be
        // set here.
        if (result.id == "userLocation") {
            result.title = l10n.text("[unknown_address]")
            result.subtitle = null
            val cl = Global.currentLocation!!
            if (cl.address != null) result.title = cl.address!!
        }

        // Home is not kept in SavedPlacesHelper. It is a single Placemark with the fixed id HOME,
        // stored under its own UserSettings key, with the result's title as the address and its
        // subtitle as the locality.
        if (searchType == "home") {
            val placemark = result.toPlacemark()
            placemark.id = "HOME"
            placemark.name = l10n.text("home")
            placemark.address = result.title
            placemark.locality = result.subtitle
            UserSettings.setObject("saved.places.home", placemark)
            updateTable()
        }

        if (searchType == "work") {
            val placemark = result.toPlacemark()
            placemark.id = "WORK"
            placemark.name = l10n.text("work")
            placemark.address = result.title
            placemark.locality = result.subtitle
            UserSettings.setObject("saved.places.work", placemark)
            updateTable()
        }

        // Asks for a friendly name before saving. The result title is shown as the hint and is
        // used as the name when the field is left blank or holds only whitespace.
        if (searchType == "add_place") {
            val inflater = activity!!.layoutInflater
            val addPlaceLayout = inflater.inflate(R.layout.dialog_addplace, null)
            val txtName = addPlaceLayout.findViewById<EditText>(R.id.txtName)
            txtName.hint = result.title

            val ab = AlertDialog.Builder(activity)
            ab.setTitle(l10n.text("[save_place]"))
            ab.setView(addPlaceLayout)

            ab.setPositiveButton(l10n.text("[save]"), { _: DialogInterface, _: Int ->
                var friendlyName = result.title
                if (txtName.text.trim().isNotBlank()) friendlyName = txtName.text.toString().trim()
                result.title = friendlyName

                // A saved place needs an id so that getOne, remove and moveToTop can find it
                // later, so results without one get a random UUID.
                if (result.id.isBlank()) {
                    result.id = UUID.randomUUID().toString()
                }
                SavedPlacesHelper.add(result.toPlacemark().also { it.name = friendlyName })
                updateTable()
            })
            ab.setNegativeButton(l10n.text("[cancel]"), { _: DialogInterface, _: Int -> })
            ab.show()
        }
    }

    /**
     * The action depends on item_type. For any other type, such as a header, nothing is done.
     */
    fun deleteItem(item: SavedTableItem) {
        if (item.item_type == "stop") {
            // For stops, the table is refreshed in the callback passed to remove, not right after
            // the call returns.
            SavedStopsHelper.remove(item.id) { updateTable() }
        }
        if (item.item_type == "place") {
            // HOME and WORK live under their own UserSettings keys, so deleting them removes the
            // key and returns before SavedPlacesHelper is reached.
            if (item.id == "HOME") {
                UserSettings.delete("saved.places.home")
                updateTable()
                return
            }
            if (item.id == "WORK") {
                UserSettings.delete("saved.places.work")
                updateTable()
                return
            }
            SavedPlacesHelper.remove(item.id)
            updateTable()
        }
        if (item.item_type == "vehicle") {
            SavedLiveTrackingHelper.remove(item.id)
            updateTable()
        }
        if (item.item_type == "trip") {
            SavedTripsHelper.remove(item.id)
            updateTable()
        }
    }

    /**
     * Each type is reordered through its own helper, and then the table is rebuilt so the new
     * order shows.
     */
    fun moveToTop(item: SavedTableItem) {
        if (item.item_type == "stop") {
            SavedStopsHelper.moveToTop(item.id)
            updateTable()
        }
        if (item.item_type == "place") {
            // updateTable always places HOME and WORK first in the places section, so they cannot
            // be reordered and the user gets an explanation instead.
            if (item.id == "HOME" || item.id == "WORK") {
                val alert = AlertDialog.Builder(activity)
                alert.setTitle(l10n.text("[bx__friendly_error]"))
                alert.setMessage(l10n.text("[bx__cannot_move_home_or_work]"))
                alert.setNeutralButton(l10n.text("[ok]"), { _: DialogInterface, _: Int -> })
                alert.show()

                return
            }

            SavedPlacesHelper.moveToTop(item.id)
            updateTable()
        }
        if (item.item_type == "vehicle") {
            SavedLiveTrackingHelper.moveToTop(item.id)
            updateTable()
        }
        if (item.item_type == "trip") {
            SavedTripsHelper.moveToTop(item.id)
            updateTable()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The screen title and colours are applied on every call. The activityLoaded flag is set
        // after that, so the theme is not skipped.
        UIUtils.setScreenTheme(activity as MainScreen, l10n.text("[favorites]"), R.color.favouritesPrimary, R.color.favouritesDark)
        if (activityLoaded) return
        activityLoaded = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance is kept when its activity is recreated, so the cached layout and
        // searchType survive.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (layout == null) {
            layout = inflater.inflate(R.layout.fragment_mainscreen_favourites, container, false)
        }
        return layout
    }

    /**
     * When the user comes back from SearchScreen, a pending result is handled before the rebuild,
     * so a newly saved home, work or place appears at once.
     */
    override fun onResume() {
        super.onResume()
        if (Global.searchResult != null) {
            searchResultChosen()
        }

        updateTable()
    }

    // ask MainScreen to plan a trip from the current location to the given place
    fun planTrip(finish: Placemark) {
        if (Global.currentLocation == null) {
            val alert = AlertDialog.Builder(activity)
            alert.setTitle(l10n.text("[dialog_dont_know_current_location_header]"))
            alert.setMessage(l10n.text("[dialog_dont_know_current_location_description]"))
            alert.setNeutralButton(l10n.text("[OK]"), { _: DialogInterface, _: Int -> })
            alert.show()
            return
        }

        val start = Global.currentLocation!!
        if (Utils.distance(start.coordinate, finish.coordinate) < 300.0)
        {
            val alert = AlertDialog.Builder(activity)
            alert.setTitle(l10n.text("[dialog_too_close_to_plan_trip_title]"))
            alert.setMessage(l10n.text("[dialog_too_close_to_plan_trip_description]"))
            alert.setNeutralButton(l10n.text("[OK]"), { _: DialogInterface, _: Int -> })
            alert.show()
            return
        }

        (activity as MainScreen).planTrip(start, finish)
    }

    /**
     * The order of the checks matters. Stops are handled first, then the special HOME, WORK and
     * add_place ids, and only after that ordinary places, because HOME, WORK and add_place rows
     * also have item_type "place".
     */
    fun primaryAction(item: SavedTableItem) {
        if (item.item_type === "stop") {
            // The placeholder row shown when no stops are saved has no stored stop behind it.
            if (item.id === "no_stops") return
            val stop = SavedStopsHelper.getOne(item.id)!!
            (activity as MainScreen).displayDepartureBoard(stop)
            return
        }

        // A home that is already set plans a trip to it. A home that is not set yet opens
        // SearchScreen with its map so one can be chosen, and onResume then stores the result.
        if (item.id === "HOME") {
            if (UserSettings.exists("saved.places.home")) {
                val home = UserSettings.getObject("saved.places.home", Placemark::class.java)!!
                planTrip(home)
                return
            }

            searchType = "home"
            val intent = Intent(activity, SearchScreen::class.java)
            intent.putExtra("params", "showMap")
            startActivity(intent)
            return
        }
        if (item.id === "WORK") {
            if (UserSettings.exists("saved.places.work")) {
                val work = UserSettings.getObject("saved.places.work", Placemark::class.java)!!
                planTrip(work)
                return
            }

            searchType = "work"
            val intent = Intent(activity, SearchScreen::class.java)
            intent.putExtra("params", "showMap")
            startActivity(intent)
            return
        }

        // Any stale result is cleared first, so only a result picked in this search reaches
        // searchResultChosen.
        if (item.id === "add_place") {
            Global.searchResult = null
            searchType = "add_place"
            val intent = Intent(activity, SearchScreen::class.java)
            intent.putExtra("params", "showMap")
            startActivity(intent)
            return
        }

        if (item.item_type === "place") {
            val savedPlace = SavedPlacesHelper.getOne(item.id)!!
            planTrip(savedPlace)
            return
        }

        if (item.item_type === "trip") {
            val trip = SavedTripsHelper.getOne(item.id)
            (activity as MainScreen).displayScreen(TripItineraryScreen::class.java, trip)
        }

        // LiveTrackingScreen gets the stop and the departure as Gson JSON strings in the intent
        // extras.
        if (item.item_type === "vehicle") {
            val selected = SavedLiveTrackingHelper.getOne(item.id)!!
            val departure = selected.departure
            val stop = selected.stop
            val intent = Intent(activity, LiveTrackingScreen::class.java)
            intent.putExtra("stop", Gson().toJson(stop))
            intent.putExtra("departure", Gson().toJson(departure))
            startActivity(intent)
        }
    }

    /**
     * Rows come in a fixed order. The stops header is always present, with a "no_stops"
     * placeholder row if the list is empty. The places header is always followed by HOME, WORK,
     * the saved places and the add_place row. The trips and live-tracking sections appear only
     * when they have entries. Example: no stops, one saved place, no trips and no vehicles give
     * header, no_stops, header, HOME, WORK, the place and add_place, which is 7 rows.
     */
    fun updateTable() {
        val tableData = ArrayList<SavedTableItem>()

        savedStops = emptyList()
        savedTrips = emptyList()
        savedPlaces = emptyList()
        savedLiveProgress = emptyList()

        savedStops = SavedStopsHelper.get()

        // BUILD STOPS SECTION //
        val stopSection = ArrayList<SavedTableItem>()
        if (savedStops.isEmpty()) {
            stopSection.add(SavedTableItem("no_stops", "stop", l10n.text("[no_stops_yet]"), l10n.text("[no_stops_yet_subtitle]")))
        }
        for (stop in savedStops) {
            stopSection.add(SavedTableItem(stop.id, "stop", stop.name, l10n.text("[stop_" + stop.transitMode + "]")))
        }

        // Combine all stops //////////////////////
        tableData.add(SavedTableItem("header", "header", l10n.text("[stops_and_stations]"), null))
        for (s in stopSection) {
            tableData.add(s)
        }

        // BUILD PLACES SECTION //
        val placesSection = ArrayList<SavedTableItem>()

        placesSection.add(SavedTableItem("HOME", "place", l10n.text("[home]"), null))
        placesSection.add(SavedTableItem("WORK", "place", l10n.text("[work]"), null))

        savedPlaces = SavedPlacesHelper.get()
        for (p in savedPlaces) {
            placesSection.add(SavedTableItem(p.id, "place", p.name, p.address))
        }

        // Combine all places /////////////////////
        tableData.add(SavedTableItem("header", "header", l10n.text("[places]"), null))
        for (s in placesSection) {
            tableData.add(s)
        }
        tableData.add(SavedTableItem("add_place", "place", l10n.text("[add_place]"), null))

        // BUILD TRIPS SECTION //
        savedTrips = SavedTripsHelper.get()
        if (savedTrips.size > 0) {
            val tripsSection = ArrayList<SavedTableItem>()
            for (t in savedTrips) {
                tripsSection.add(SavedTableItem(t.id, "trip", l10n.text("[place_to_place]", t.start.name, t.finish.name), null))
            }

            // Combine all trips //////////////////////
            tableData.add(SavedTableItem("header", "header", l10n.text("[trips]"), null))
            for (s in tripsSection) {
                tableData.add(s)
            }
        }

        // BUILD LIVE TRACKING SECTION //
        savedLiveProgress = SavedLiveTrackingHelper.get()
        if (!savedLiveProgress.isEmpty()) {
            val liveProgressSection = ArrayList<SavedTableItem>()
            for (p in savedLiveProgress) {
                liveProgressSection.add(SavedTableItem(p.id, "vehicle", l10n.text("line_name_to_destination", p.departure.transitMode, p.departure.destination), null))
            }

            // Combine all live progress ////////////////////
            tableData.add(SavedTableItem("header", "header", l10n.text("[live_tracking]"), null))
            for (s in liveProgressSection) {
                tableData.add(s)
            }
        }

        // The first call creates the adapter, and later calls reuse it through refill. view must
        // already exist, so this runs only once onCreateView has returned a layout.
        if (view!!.findViewById<ListView>(R.id.tblView).adapter == null) {
            view!!.findViewById<ListView>(R.id.tblView).adapter = FavouritesAdapter(activity as MainScreen, this, tableData)
        }
        else {
            (view!!.findViewById<ListView>(R.id.tblView).adapter as FavouritesAdapter).refill(tableData)
        }
    }

    /**
     * Rows hold only ids, so every getView call fetches the current object from its helper or from
     * UserSettings to build the title, subtitle and icon.
     */
    class FavouritesAdapter(private val activity: MainScreen, private val fragment: MainScreen_Favourites, private var items: List<SavedTableItem>) : BaseAdapter() {
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = items[position]
            val inflater: LayoutInflater = activity.layoutInflater
            var movable = true

            // Header rows use their own layout and get no click handler or menu.
            if (item.id == "header") {
                val view = inflater.inflate(R.layout.view_table_header, null)
                view.findViewById<TextView>(R.id.lblHeaderTitle).text = item.title
                return view
            }

            val view = inflater.inflate(R.layout.tablerow, null)
            val iconLeft = view.findViewById<ImageView>(R.id.iconLeft)
            val lblTitle = view.findViewById<TextView>(R.id.lblTitle)
            val lblSubtitle = view.findViewById<TextView>(R.id.lblSubtitle)
            val iconRight = view.findViewById<ImageView>(R.id.iconRight)
            val iconSet = view.findViewById<FrameLayout>(R.id.iconSet)

            var showMenu = true

            var displayTitle: String? = null
            var displaySubtitle: String? = null
            var displayIcon = R.mipmap.ic_favourites_generic

            // The titles for trips and vehicles are built here from the stored objects. The title
            // put into the row by updateTable is not used for them.
            if (item.item_type == "trip") {
                val trip = SavedTripsHelper.getOne(item.id)!!
                displayTitle = trip.start.name + " - " + trip.finish.name
                displayIcon = R.mipmap.ic_favourites_trip
            }

            if (item.item_type == "vehicle") {
                val liveData = SavedLiveTrackingHelper.getOne(item.id)!!
                displayTitle = l10n.text("[line_name_to_destination]", liveData.departure.formattedRouteName(), liveData.departure.destination)
                displayIcon = R.mipmap.ic_favourites_liveprogress
            }

            // A stop's icon comes from its transit mode and icon. The no_stops placeholder gets a
            // blank icon and no menu, and its right-hand icon is hidden.
            if (item.item_type == "stop") {
                displayTitle = item.title
                val stop = SavedStopsHelper.getOne(item.id)
                if (stop != null)
                {
                    displayIcon = TransitIcon.circular(stop.transitMode, stop.icon)
                }

                if (item.id == "no_stops") {
                    showMenu = false
                    displayIcon = R.mipmap.ic_favourites_blank
                    iconRight.visibility = View.GONE
                }
            }

            if (item.item_type == "place") {
                displayTitle  = item.title
                displaySubtitle = item.subtitle

                // The add_place row is an action, not a saved item, so it has no menu.
                if (item.id == "add_place") {
                    showMenu = false
                    displayIcon = R.mipmap.ic_favourites_add
                } else {
                    displayIcon = R.mipmap.ic_favourites_place
                }

                // HOME and WORK get the popup menu without the move entry. When they are not set,
                // they show an inactive icon, the iconSet frame is shown and the menu icon is
                // hidden. The menu can still open on tap, because showMenu stays true.
                if (item.id == "HOME") {
                    movable = false

                    if (UserSettings.exists("saved.places.home")) {
                        displayIcon = R.mipmap.ic_favourites_home
                        val home = UserSettings.getObject("saved.places.home", Placemark::class.java)
                        displaySubtitle = home!!.address
                    } else {
                        iconSet.visibility = View.VISIBLE
                        iconRight.visibility = View.GONE
                        displayIcon = R.mipmap.ic_favourites_home_inactive
                    }
                }

                if (item.id == "WORK") {
                    movable = false

                    if (UserSettings.exists("saved.places.work")) {
                        displayIcon = R.mipmap.ic_favourites_work
                        val work = UserSettings.getObject("saved.places.work", Placemark::class.java)
                        displaySubtitle = work!!.address
                    } else {
                        iconSet.visibility = View.VISIBLE
                        iconRight.visibility = View.GONE
                        displayIcon = R.mipmap.ic_favourites_work_inactive
                    }
                }
            }

            lblTitle.text = displayTitle
            // The subtitle label is only filled and made visible when there is a subtitle.
            if (displaySubtitle != null)
            {
                lblSubtitle.text = displaySubtitle
                lblSubtitle.visibility = View.VISIBLE
            }

            iconLeft.setImageResource(displayIcon)
            if (showMenu) {
                iconRight.setImageResource(R.mipmap.ic_favourites_menu)
            }

            // A tap anywhere on the row runs the fragment's primary action for that item.
            view.setOnClick { fragment.primaryAction(item) }

            if (showMenu) {
                // The popup's menu resource depends on whether the item may be moved. Delete and
                // move-to-top are sent back to the fragment, which rebuilds the table.
                iconRight.setOnClick {
                    val popup = PopupMenu(activity, iconRight)

                    if (movable) {
                        popup.inflate(R.menu.menu_edit_favourites)
                    }
                    else {
                        popup.inflate(R.menu.menu_edit_favourites_no_move)
                    }

                    popup.setOnMenuItemClickListener { popupItem: MenuItem ->
                        when (popupItem.itemId) {
                            R.id.menuaction_delete -> fragment.deleteItem(item)
                            R.id.menuaction_movetotop -> fragment.moveToTop(item)
                        }
                        true
                    }

                    popup.show()
                }
            }

            return view
        }

        /**
         * The list is swapped out whole and the ListView is told to redraw. The items are not
         * compared with the previous list.
         */
        fun refill(newItems: List<SavedTableItem>) {
            this.items = newItems
            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Builds a fragment with no arguments. All its state is loaded later in onResume.
         */
        fun newInstance(): MainScreen_Favourites {
            return MainScreen_Favourites()
        }
    }
}

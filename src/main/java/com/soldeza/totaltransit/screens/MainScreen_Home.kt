package com.soldeza.totaltransit.screens

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.bugsnag.android.Bugsnag
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.MessageEvent
import com.soldeza.totaltransit.models.PlaceSearchSuggestion
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.SearchResult
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.LocalInformationHelper
import com.soldeza.totaltransit.static_.LocationHelper
import com.soldeza.totaltransit.static_.RecentSearchResultsHelper
import com.soldeza.totaltransit.static_.UserSettings
import com.soldeza.totaltransit.static_.Utils
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.static_.setOnClick
import com.soldeza.totaltransit.ui.MapCalloutAdapter
import com.soldeza.totaltransit.ui.SearchResultActionSheet
import com.soldeza.totaltransit.ui.TransitIcon
import com.soldeza.totaltransit.ui.UIUtils
import org.joda.time.DateTime
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList
import java.util.Locale
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.round

/**
 * Home tab: a map of nearby stops with a search bar, a service alert lozenge and a take-me-home
 * lozenge. The map is set in onMapReady, so code that may run earlier checks isInitialized first.
 */
class MainScreen_Home : Fragment(), OnMapReadyCallback {

    // MARK: - Properties

    private var savedState: Bundle? = null
    private var mMapView: MapView? = null

    private var currentlySelectedMarker: Marker? = null
    private var currentlySelectedStopID: String? = null
    private var timer: Timer? = null

    /**
     * Starts as a default GeoCoordinate, which the first requestStops measures its 300m distance
     * against.
     */
    private var lastRequestedCoordinate: GeoCoordinate = GeoCoordinate()
    private var lastRequestTime: DateTime = DateTime().minusDays(1)
    private var initialLocationFound: Boolean = false
    private var currentMapCenter: GeoCoordinate? = null

    /**
     * Ids of route overlays already drawn, so repeated update events do not add them again.
     */
    private var routeOverlaysAdded: MutableList<String> = ArrayList()
    private var routeOverlaysDisplayed: MutableList<String> = ArrayList()

    /**
     * Holds the trimmed text of the latest search. Each response carries its own query, and any
     * response whose query differs from this value is dropped.
     */
    private var lastQuery: String = ""
    /**
     * Keyed by "w3w", "stops" or "places". Each response replaces only its own entry.
     */
    private var currentSearchResults: MutableMap<String, List<SearchResult>> = ConcurrentHashMap()

    lateinit var map: GoogleMap
    internal var searchResultPin: Marker? = null
    /**
     * Decoded marker bitmaps keyed by drawable resource id.
     */
    private var mapBitmaps: MutableMap<Int, Bitmap> = mutableMapOf()
    /**
     * Stops that already have markers, keyed by stop id. Each stop's marker title is the same id,
     * so the click handlers use it to find the stop. The map is filled in the nearbyStops callback
     * and read from the marker handlers.
     */
    private var allStopsOnMap: ConcurrentHashMap<String, StopPoint> = ConcurrentHashMap()

    /**
     * Kept so onCreateView returns the same view on every call.
     */
    private var layout: View? = null

    // MARK: - Methods

    @Synchronized private fun displaySearchResults() {
        if (!isAdded) {
            return
        }

        val suggestions: MutableList<PlaceSearchSuggestion> = ArrayList()
        val results: MutableList<SearchResult> = ArrayList()

        // Put together the results in the required order.
        if (currentSearchResults.containsKey("w3w")) {
            results.addAll(currentSearchResults["w3w"]!!)
        }
        if (currentSearchResults.containsKey("stops")) {
            results.addAll(currentSearchResults["stops"]!!)
        }
        if (currentSearchResults.containsKey("places")) {
            results.addAll(currentSearchResults["places"]!!)
        }

        for (result in results) {
            val suggestion = PlaceSearchSuggestion(result)
            suggestions.add(suggestion)
        }

        // Refresh the UI on the main thread.
        requireActivity().runOnUiThread {
            requireView().findViewById<FloatingSearchView>(R.id.searchView).swapSuggestions(suggestions)
            requireView().findViewById<FloatingSearchView>(R.id.searchView).hideProgress()
        }
    }

    /**
     * Adds one marker per stop. Callers pass only stops not yet drawn. The marker title is the
     * stop id, which the click handlers rely on.
     */
    private fun displayStopsOnMap(stops: MutableList<StopPoint>) {
        if (activity == null || !isAdded) {
            // The screen is away (another tab, or a rotation): the stops are forgotten and asked
            // for again when it resumes.
            stops.forEach { allStopsOnMap.remove(it.id) }
            lastRequestedCoordinate = GeoCoordinate()
            return
        }

        requireActivity().runOnUiThread {
            if (view?.findViewById<MapView>(R.id.mapView) == null) {
                return@runOnUiThread
            }

            var marker: Marker?
            for (stop in stops) {
                val markerOptions = MarkerOptions()
                    .position(stop.coordinate.latLng())
                    .title(stop.id)
                    .infoWindowAnchor(0.5f, 0.0f)

                // Stops with an indicator get a label marker drawn from a layout at 36dp square.
                // For example, a density of 2.0 gives 72x72 px. These bitmaps are made for each
                // stop and not cached.
                if (stop.indicator != null) {
                    // Display as a schematic map indicator.
                    val width = round(36 * resources.displayMetrics.density).toInt()
                    val height = round(36 * resources.displayMetrics.density).toInt()

                    val inflater = requireActivity().layoutInflater
                    val view = inflater.inflate(R.layout.view_map_marker_with_identifier, null)
                    view.findViewById<TextView>(R.id.lblIdentifier).text = stop.indicator

                    val bitmap = UIUtils.bitmapFromView(view, width, height)
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))

                    marker = map.addMarker(markerOptions)
                    marker?.tag = "departureboard"

                    continue
                }

                // Normal displays.
                var iconID = TransitIcon.pole(stop.transitMode, stop.icon)
                // A bus stop with a bearing uses a directional icon name. For example, bearing
                // "NE" gives "bus_dir_ne".
                if (stop.transitMode == "bus" && stop.bearing != null) {
                    iconID = TransitIcon.pole(stop.transitMode, "bus_dir_" + stop.bearing!!.lowercase(Locale.getDefault()))
                }

                // Each icon resource is decoded once and its bitmap reused for every stop with
                // that icon.
                if (!mapBitmaps.containsKey(iconID)) {
                    val bitmap = BitmapFactory.decodeResource(resources, iconID)
                    mapBitmaps[iconID] = bitmap
                }

                val bitmap = mapBitmaps[iconID]!!
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))

                marker = map.addMarker(markerOptions)
                marker?.tag = "departureboard"
            }
        }
    }

    /**
     * Runs once when a stop is selected and then on every timer tick. The !! assumes the selected
     * stop id is still in allStopsOnMap.
     */
    private fun getDepartureBoard() {
        activity?.runOnUiThread {
            if (currentlySelectedMarker == null) {
                return@runOnUiThread
            }
            // If the user closed the callout, the selection is dropped, so later timer ticks
            // return at the null check and no more requests are made.
            if (!currentlySelectedMarker!!.isInfoWindowShown()) {
                currentlySelectedMarker = null
                return@runOnUiThread
            }

            val stop = allStopsOnMap[currentlySelectedStopID]!!

            HttpRequest.departures(stop, { departureBoard ->
                // Success - display the results on the map callout, unless another stop (or none)
                // is selected by now.
                if (MapCalloutAdapter.MapDepartureBoardCalloutDetails.stop?.id != stop.id) {
                    return@departures
                }

                MapCalloutAdapter.MapDepartureBoardCalloutDetails.departures = departureBoard.getAllDepartures()
                MapCalloutAdapter.MapDepartureBoardCalloutDetails.status = "OK"
                updateDepartureBoard()
            }, { status ->
                // Failed - let the MapCallout display its 'failed' message.
                if (MapCalloutAdapter.MapDepartureBoardCalloutDetails.stop?.id != stop.id) {
                    return@departures
                }
                MapCalloutAdapter.MapDepartureBoardCalloutDetails.departures = listOf()
                MapCalloutAdapter.MapDepartureBoardCalloutDetails.status = status
                updateDepartureBoard()
            })
        }
    }

    /**
     * Only the first real location fix should place the camera, so the IP location is used only
     * while no device location is known. The zoom is 16.
     */
    private fun ipLocationUpdated() {
        // The user's IP-based location was updated.

        if (Global.currentLocation != null) {
            // A current location is already known, so the IP location is ignored.
            return
        }

        requireActivity().runOnUiThread {
            val ipLocation = UserSettings.getObject("last-ip-location", GeoCoordinate::class.java)
            // Location events can arrive before onMapReady, so the camera is moved only once the
            // map exists.
            if (!this::map.isInitialized) {
                return@runOnUiThread
            }

            if (ipLocation != null) {
                map.moveCamera( CameraUpdateFactory.newLatLngZoom(ipLocation.latLng(), 16f) )
            }
        }
    }

    /**
     * The take-me-home button is refreshed on every fix, but the map is recentred only until
     * initialLocationFound is set.
     */
    private fun locationUpdated() {
        // The user's current location was updated.

        if (Global.currentLocation == null) {
            return
        }

        // The location has changed, so possibly change the 'Take Me Home' button.
        updateTakeMeHomeButton()

        if (initialLocationFound) {
            // The map has already been moved to the user's location.
            return
        }

        requireActivity().runOnUiThread {
            val location = Global.currentLocation!!.coordinate
            if (!this::map.isInitialized) {
                return@runOnUiThread
            }

            map.moveCamera( CameraUpdateFactory.newLatLngZoom(location.latLng(), 16f) )
            initialLocationFound = true
        }
    }

    private fun onInfoWindowClicked(marker: Marker) {
        // When the user taps on the callout, the full departure board
        // for this stop is displayed.

        val stopId = marker.title
        if (!allStopsOnMap.containsKey(stopId)) {
            return
        }

        val stop = allStopsOnMap[stopId]!!

        currentlySelectedMarker = marker
        currentlySelectedStopID = stopId

        (requireActivity() as MainScreen).displayDepartureBoard(stop)
    }

    /**
     * The order is: my location, saved home, saved work, then recent searches until there are 6 in
     * total. For example, with location, home and work all present, at most 3 recents are shown.
     * Once 6 is reached, the remaining recents are skipped.
     */
    private fun populateDefaultSearchResults() {
        // This is used to populate the search suggestions when the search
        // bar is clicked.

        val suggestions: MutableList<PlaceSearchSuggestion> = ArrayList()

        // User location.
        if (Global.currentLocation != null) {
            val result = SearchResult()
            result.id = "userLocation"
            result.category = "userLocation"
            result.title = l10n.text("[my_location]")
            result.coordinate = Global.currentLocation!!.coordinate

            val suggestion = PlaceSearchSuggestion(result)
            suggestions.add(suggestion)
        }

        // HOME
        if (UserSettings.exists("saved.places.home")) {
            // The !! relies on exists() meaning getObject returns a value for the same key.
            val placemark = UserSettings.getObject("saved.places.home", Placemark::class.java)!!
            val result = SearchResult(placemark)

            val suggestion = PlaceSearchSuggestion(result)
            suggestions.add(suggestion)
        }

        // WORK
        if (UserSettings.exists("saved.places.work")) {
            val placemark = UserSettings.getObject("saved.places.work", Placemark::class.java)!!
            val result = SearchResult(placemark)

            val suggestion = PlaceSearchSuggestion(result)
            suggestions.add(suggestion)
        }

        // Fill up with recent results, up to 6 suggestions in total.
        val recents = RecentSearchResultsHelper.get()
        for (result in recents) {
            if (suggestions.size == 6) {
                continue
            }

            val suggestion = PlaceSearchSuggestion(result)
            suggestions.add(suggestion)
        }

        requireView().findViewById<FloatingSearchView>(R.id.searchView).swapSuggestions(suggestions)
    }

    /**
     * A null location falls back to currentMapCenter, which must already be set. The coordinate is
     * recorded before the response arrives, so any later request within 300m of it is skipped
     * whatever the outcome (unless the answer came while the screen was away, see
     * displayStopsOnMap). For example, a 250m pan sends nothing, but a 350m pan sends a request.
     */
    private fun requestStops(location: GeoCoordinate?) {
        var requestLocation = location

        if (requestLocation == null) {
            requestLocation = currentMapCenter!!
        }

        // Only request stops once the location is at least 300m from the last request.
        if (Utils.distance(requestLocation, lastRequestedCoordinate) < 300) {
            return
        }

        UserSettings.setObject("last_map_location", requestLocation)
        LocalInformationHelper.updateLocation()

        lastRequestedCoordinate = requestLocation
        lastRequestTime = DateTime()

        HttpRequest.nearbyStops(lastRequestedCoordinate) { stops ->
            // Success - skip the stops already on the map, then display the new ones.
            val stopsToDisplay: MutableList<StopPoint> = ArrayList()

            // Stops already drawn are skipped by id, and new ones are added to allStopsOnMap
            // before their markers exist, so overlapping responses never draw a stop twice.
            for (stop in stops) {
                if (allStopsOnMap.containsKey(stop.id)) {
                    continue
                }

                stopsToDisplay.add(stop)
                allStopsOnMap[stop.id] = stop
            }

            if (stopsToDisplay.size > 0) {
                displayStopsOnMap(stopsToDisplay)
            }
        }
    }

    /**
     * Sends the place, stop and what3words searches in parallel. Each one stores its results under
     * its own key and redraws the list. A failed search stores an empty list so the list still
     * refreshes. An empty query sends nothing and clears lastQuery, so answers still on their way
     * are dropped. A query that is not three words gets no what3words answer, so the earlier one is
     * dropped first.
     */
    private fun search(query: String) {
        val trimmedQuery = query.trim()
        if (trimmedQuery.isEmpty()) {
            lastQuery = ""
            requireView().findViewById<FloatingSearchView>(R.id.searchView).clearSuggestions()
            return
        }

        // Store the query so that when we receive the async responses,
        // we can check if they still match the current query. If not, they
        // can be ignored.
        lastQuery = trimmedQuery
        currentSearchResults.remove("w3w")

        // The last known location is used to bias the search results.
        val distanceBiasLocation = LocationHelper.lastKnownLocation(true)
        requireView().findViewById<FloatingSearchView>(R.id.searchView).showProgress()

        // Step 1: search places.
        HttpRequest.placeAutocomplete(trimmedQuery, distanceBiasLocation, { query, searchResults ->
            if (query != lastQuery) {
                // This is an old result; we just ignore it.
                return@placeAutocomplete
            }
            currentSearchResults["places"] = searchResults
            displaySearchResults()
        }, { _ ->
            // If the call fails we'll just populate with an empty list so the UI can be refreshed.
            currentSearchResults["places"] = emptyList()
            displaySearchResults()
        })

        // Step 2: search stops.
        HttpRequest.searchStops(trimmedQuery, distanceBiasLocation, { query, searchResults ->
            if (query != lastQuery) {
                // This is an old result; we just ignore it.
                return@searchStops
            }
            currentSearchResults["stops"] = searchResults
            displaySearchResults()
        }, {
            currentSearchResults["stops"] = emptyList()
            displaySearchResults()
        })

        // Step 3: search what3words.
        HttpRequest.what3WordsSearch(trimmedQuery, distanceBiasLocation, { query, searchResults ->
            if (query != lastQuery) {
                return@what3WordsSearch
            }
            currentSearchResults["w3w"] = searchResults
            displaySearchResults()
        }, { _ ->
            currentSearchResults["w3w"] = emptyList()
            displaySearchResults()
        })
    }

    /**
     * Every chosen action adds the result to recent searches. "nearbyStops" moves the camera to
     * the result at zoom 16 and shows a single pin. "getDirections" needs a known current location
     * and a destination at least 300m away.
     */
    internal fun searchResultSelected(searchResult: SearchResult) {
        // This is called when the user has selected a result from the search suggestions.
        // This could be from a general location-based search, or from selecting a recent search result.

        requireActivity().runOnUiThread {

            SearchResultActionSheet.show(requireActivity() as MainScreen) { selectedAction ->

                // The user has now chosen an action.
                // Regardless, we should add this to the 'Recent Searches'.
                RecentSearchResultsHelper.add(searchResult)

                if (selectedAction == "nearbyStops") {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(searchResult.coordinate.latLng(), 16f))

                    // Only one search pin exists. Later selections move it and change its text
                    // rather than adding another marker.
                    if (searchResultPin == null) {
                        // Show a pin.
                        val pin = MarkerOptions()
                            .position(searchResult.coordinate.latLng())
                            .title(searchResult.title)
                            .snippet(searchResult.subtitle)

                        searchResultPin = map.addMarker(pin)

                    } else {
                        // Update the position of the pin.
                        searchResultPin!!.setPosition(searchResult.coordinate.latLng())
                        searchResultPin!!.title = searchResult.title
                        searchResultPin!!.snippet = searchResult.subtitle
                    }
                    searchResultPin!!.showInfoWindow()
                }

                if (selectedAction == "getDirections") {
                    if (Global.currentLocation == null) {
                        val alert = AlertDialog.Builder(activity)
                        alert.setTitle(l10n.text("[dialog_dont_know_current_location_header]"))
                        alert.setMessage(l10n.text("[dialog_dont_know_current_location_description]"))
                        alert.setNeutralButton(l10n.text("[OK]")) { dialogInterface, i ->
                            return@setNeutralButton
                        }
                        alert.show()
                        // Leaves the action sheet callback without planning a trip.
                        return@show
                    }

                    // Check that we aren't planning a trip with the start and destination locations
                    // very close together; if so, we tell the user.
                    val currentLocation = Global.currentLocation!!.coordinate
                    val searchResultLocation = searchResult.coordinate
                    // This uses the same 300m threshold as requestStops. For example, a place 250m
                    // away shows the "too close" dialog.
                    if (Utils.distance(currentLocation, searchResultLocation) < 300) {
                        val alert = AlertDialog.Builder(activity)
                        alert.setTitle(l10n.text("[dialog_too_close_to_plan_trip_title]"))
                        alert.setMessage(l10n.text("[dialog_too_close_to_plan_trip_description]"))
                        alert.setNeutralButton(l10n.text("[OK]")) { dialogInterface, i ->
                            return@setNeutralButton
                        }
                        alert.show()
                        return@show
                    }

                    val placemark = searchResult.toPlacemark()
                    (requireActivity() as MainScreen).planTrip(Global.currentLocation!!, placemark)
                }
            }
        }
    }

    /**
     * Needs a known current location and a saved home. If the user is more than 200m from home, a
     * trip home is planned. Within 200m, a trip to work is planned if work is saved, and nothing
     * happens otherwise. For example, at 150m from home with work saved, the trip goes to work.
     */
    private fun takeMeHome() {
        if (Global.currentLocation == null) {
            val alert = AlertDialog.Builder(activity)
            alert.setTitle(l10n.text("[dialog_dont_know_current_location_header]"))
            alert.setMessage(l10n.text("[dialog_dont_know_current_location_description]"))
            alert.setNeutralButton(l10n.text("[OK]")) { dialogInterface, i ->
                return@setNeutralButton
            }
            alert.show()
            return
        }
        val currentLocation = Global.currentLocation!!

        var homePlace: Placemark? = null
        if (UserSettings.exists("saved.places.home")) {
            homePlace = UserSettings.getObject("saved.places.home", Placemark::class.java)!!
        }

        var workPlace: Placemark? = null
        if (UserSettings.exists("saved.places.work")) {
            workPlace = UserSettings.getObject("saved.places.work", Placemark::class.java)!!
        }

        if (homePlace == null) {
            val alert = AlertDialog.Builder(activity)
            alert.setTitle(l10n.text("dialog_set_home_location_header"))
            alert.setMessage(l10n.text("dialog_set_home_location_description"))
            alert.setNeutralButton(l10n.text("[OK]")) { dialogInterface, i ->
                return@setNeutralButton
            }
            alert.show()
            return
        }

        if (Utils.distance(currentLocation.coordinate, homePlace.coordinate) > 200) {
            // The user is not home.
            // Plan a trip from their current location to their home.
            (requireActivity() as MainScreen).planTrip(currentLocation, homePlace)
            return
        }

        if (workPlace != null) {
            (requireActivity() as MainScreen).planTrip(currentLocation, workPlace)
        }
    }

    /**
     * Hiding and showing the info window again makes the callout adapter redraw it from the
     * current MapDepartureBoardCalloutDetails, because a shown callout does not update by itself.
     * Any exception is reported to Bugsnag instead of crashing the screen.
     */
    internal fun updateDepartureBoard() {
        // Refresh the departure board shown in the tapped marker's callout.

        activity?.runOnUiThread {

            // The tapped marker is required to make sure that we're not accidentally
            // attaching it to another marker.
            if (currentlySelectedMarker == null) {
                return@runOnUiThread
            }

            try {
                if (currentlySelectedMarker!!.isInfoWindowShown) {
                    currentlySelectedMarker!!.hideInfoWindow()
                }
                currentlySelectedMarker!!.showInfoWindow()
            } catch (ex: Exception) {
                Bugsnag.notify(ex)
            }
        }
    }

    /**
     * Route overlays are added once per id and are never removed here. It returns when detached,
     * before the map exists, or when there are no overlays.
     */
    private fun updateLocalInformationWidgets() {
        if (activity == null) {
            // The screen is no longer attached; we can ignore this.
            return
        }

        if (!this::map.isInitialized) {
            // The map isn't initialized yet, so don't attempt to load anything.
            return
        }

        // Add any route overlays that aren't on the map yet.
        val routeOverlays = LocalInformationHelper.getRouteOverlays()
        if (routeOverlays.isEmpty()) {
            return
        }

        requireActivity().runOnUiThread {
            for (routeOverlay in routeOverlays) {
                if (routeOverlaysAdded.contains(routeOverlay.id)) {
                    // We've already added this route overlay to the map.
                    continue
                }

                // Add them to the map.
                routeOverlaysAdded.add(routeOverlay.id)
                for (encodedPolyline in routeOverlay.polylines) {
                    // An encoded line that decodes to no points is skipped.
                    val coordinates = Utils.decodePolyline(encodedPolyline)
                    if (coordinates.isEmpty()) {
                        continue
                    }

                    val polylineOptions = PolylineOptions()
                    for (coordinate in coordinates) {
                        polylineOptions.add(coordinate.latLng())
                    }

                    // Each decoded line is added twice from the same options. The first copy gets
                    // white at 9dp, and the second gets the route's colour at 5dp.
                    var polyline: Polyline?
                    polyline = map.addPolyline(polylineOptions)
                    polyline.color = UIUtils.getColorFromID(R.color.white)
                    polyline.width = UIUtils.pixelsFromDP(9).toFloat()
                    polyline.zIndex = 1f

                    polyline = map.addPolyline(polylineOptions)
                    polyline.width = UIUtils.pixelsFromDP(5).toFloat()
                    polyline.color = routeOverlay.uiColor()
                    polyline.zIndex = 2f
                }
            }
        }
    }

    /**
     * If the lozenge view is not found yet, this retries after 1000 ms until it is. Severity 0
     * hides the lozenge, and 1, 2 and 3 show the green, amber and red images. Any other value
     * leaves it visible with its previous image.
     */
    internal fun updateServiceAlertLozenge() {
        if (!isAdded) {
            return
        }

        requireActivity().runOnUiThread {
            val lozenge = view?.findViewById<FrameLayout>(R.id.btnServiceAlerts)
            if (lozenge == null) {
                Utils.setTimeout({ -> updateServiceAlertLozenge() }, 1000)
                return@runOnUiThread
            }

            // By default, hide the service alerts lozenge.
            requireView().findViewById<FrameLayout>(R.id.btnServiceAlerts).visibility = View.GONE

            // First check if there are any service alerts to show.
            val severity = LocalInformationHelper.getAlertSeverity()
            if (severity == 0) {
                // There is nothing to display.
                return@runOnUiThread
            }

            // Display the lozenge.
            requireView().findViewById<FrameLayout>(R.id.btnServiceAlerts).visibility = View.VISIBLE

            // Set the image according to the highest severity.
            if (severity == 1) {
                requireView().findViewById<ImageView>(R.id.imgServiceAlerts).setImageResource(R.mipmap.servicealert_lozenge_green)
            }
            if (severity == 2) {
                requireView().findViewById<ImageView>(R.id.imgServiceAlerts).setImageResource(R.mipmap.servicealert_lozenge_amber)
            }
            if (severity == 3) {
                requireView().findViewById<ImageView>(R.id.imgServiceAlerts).setImageResource(R.mipmap.servicealert_lozenge_red)
            }
        }
    }

    /**
     * The button switches to "take me to work" only when the current location, home and work are
     * all known and the user is within 200m of home. Otherwise it shows "take me home".
     */
    private fun updateTakeMeHomeButton() {
        var imageID = R.mipmap.takemehome_lozenge
        var title = l10n.text("[take_me_home]")

        // First get the home/work places.
        var workLocation: Placemark? = null
        var homeLocation: Placemark? = null

        if (UserSettings.exists("saved.places.home")) {
            homeLocation = UserSettings.getObject("saved.places.home", Placemark::class.java)!!
        }
        if (UserSettings.exists("saved.places.work")) {
            workLocation = UserSettings.getObject("saved.places.work", Placemark::class.java)!!
        }

        if (Global.currentLocation != null && workLocation != null && homeLocation != null) {
            // If the user is within 200m of their home location, we will display
            // an alternative 'Take Me To Work' lozenge.
            val currentLocation = Global.currentLocation!!.coordinate
            if (Utils.distance(currentLocation, homeLocation.coordinate) < 200) {
                imageID = R.mipmap.takemetowork_lozenge
                title = l10n.text("[take_me_to_work]")
            }
        }

        requireView().findViewById<ImageView>(R.id.imgTakeMeHome).setImageResource(imageID)
        requireView().findViewById<TextView>(R.id.lblTakeMeHome).text = title
    }

    // MARK: - Constructors

    companion object {
        fun newInstance(): MainScreen_Home {
            return MainScreen_Home()
        }
    }

    // MARK: - Events

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        savedState = savedInstanceState
        UIUtils.setScreenStatusBar(requireActivity() as MainScreen, R.color.departuresDark)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance and its fields are kept across configuration changes, which is why
        // the inflated layout can be reused.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout and MapView are created only once. Later calls return the same view, and the
        // MapView gets only the first savedInstanceState.
        if (layout == null) {
            layout = inflater.inflate(R.layout.fragment_mainscreen_home, container, false)

            mMapView = layout?.findViewById<MapView>(R.id.mapView)
            mMapView!!.onCreate(savedInstanceState)
            mMapView?.getMapAsync(this)
        }
        return layout
    }

    override fun onDestroy() {
        super.onDestroy()
        mMapView?.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // The 160 px top padding moves the map's controls and its centre point down by that
        // amount.
        map.setPadding(0, 160, 0, 0)
        map.uiSettings.isMapToolbarEnabled = false
        map.setInfoWindowAdapter(MapCalloutAdapter(layoutInflater))
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.light_map_style))
        map.setOnCameraIdleListener {
            // The centre is saved to settings and to Global. Stops are then requested for it, but
            // only if it is 300m from the last request.
            currentMapCenter = GeoCoordinate(map.cameraPosition.target.latitude, map.cameraPosition.target.longitude)
            UserSettings.setObject("last-map-center", currentMapCenter!!)

            // Also keep the map center as a Global variable.
            Global.lastMapCenter = currentMapCenter

            requestStops(currentMapCenter)
        }
        // Returning true consumes the click, so the map's default marker handling does not run.
        // The callout is shown by updateDepartureBoard instead.
        map.setOnMarkerClickListener { marker ->
            onMarkerClicked(marker)
            true
        }
        map.setOnInfoWindowCloseListener {
            // Null all selected markers and stops.
            currentlySelectedMarker = null
            // Clearing the details makes any departures response still pending be ignored, and the
            // next getDepartureBoard tick finds no selected marker.
            currentlySelectedStopID = null

            // Clear any info in stored details.
            MapCalloutAdapter.MapDepartureBoardCalloutDetails.clear()
        }

        map.setOnInfoWindowClickListener { marker ->
            onInfoWindowClicked(marker)
        }

        // If location permissions have already been granted to our app, enable the location layer.
        if (LocationHelper.locationPermissionsGranted()) {
            // A SecurityException here is ignored so the rest of the map setup still runs.
            try {
                map.isMyLocationEnabled = true
            } catch (ex: SecurityException) {
            }
        }

        // The camera starts at the initial location at zoom 16, and stops are requested right away
        // without waiting for movement.
        val initialLocation = LocationHelper.initialLocation()
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(initialLocation.latitude, initialLocation.longitude), 16f))
        requestStops(initialLocation)
    }

    fun onMarkerClicked(marker: Marker) {
        val stopId = marker.title
        // Clicking the stop that is already selected does nothing. The search result pin's title
        // is not a stop id, so it fails the lookup below and is ignored.
        if (stopId == currentlySelectedStopID) {
            // We don't want to reselect a stop that is now already selected.
            return
        }

        if (!allStopsOnMap.containsKey(stopId)) {
            // The selected stop doesn't exist in our list.
            return
        }

        val stop = allStopsOnMap[stopId]!!

        // Display a departure board callout.
        currentlySelectedMarker = marker
        currentlySelectedStopID = stopId

        // The details are reset to a "loading" state for the new stop before the callout is shown.
        // This way the previous stop's departures are never drawn on the new marker.
        MapCalloutAdapter.MapDepartureBoardCalloutDetails.clear()
        MapCalloutAdapter.MapDepartureBoardCalloutDetails.stop = stop
        MapCalloutAdapter.MapDepartureBoardCalloutDetails.status = "loading"
        updateDepartureBoard()

        // Make a new timer.
        timer?.cancel()
        // 30000 ms gives a refresh every 30 seconds. The previous timer is cancelled first so only
        // one refresh loop runs at a time.
        timer = Utils.setInterval({ -> getDepartureBoard() }, 30000)

        // Make the departure board request.
        getDepartureBoard()
    }

    /**
     * Reacts to three event keys. A "local-information-updated" event refreshes both the route
     * overlays and the service alert lozenge.
     */
    @Subscribe
    fun onMessageEvent(event: MessageEvent) {
        if (event.key == "location-updated") {
            locationUpdated()
        }
        if (event.key == "ip-location-updated") {
            ipLocationUpdated()
        }
        if (event.key == "local-information-updated") {
            updateLocalInformationWidgets()
            updateServiceAlertLozenge()
        }
    }

    override fun onPause() {
        super.onPause()
        mMapView?.onPause()
        EventBus.getDefault().unregister(this)

        // Stop refreshing the departure board.
        timer?.cancel()
        timer = null
    }

    /**
     * If the map is not ready yet, it is requested again. Otherwise the map is moved once to the
     * current location if the initial move has not happened.
     */
    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
        EventBus.getDefault().register(this)
        // A callout still open refreshes its departures again, as onMarkerClicked set it to.
        if (currentlySelectedMarker != null) timer = Utils.setInterval({ -> getDepartureBoard() }, 30000)

        // If the map isn't ready yet, request it again.
        if (!this::map.isInitialized) {
            mMapView?.getMapAsync(this)
        } else {
            // The map already exists; move it to the user's location if not done yet.
            if (!initialLocationFound) {
                val currentLocation = Global.currentLocation
                if (currentLocation != null) {
                    currentMapCenter = currentLocation.coordinate
                    initialLocationFound = true
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentMapCenter!!.latLng(), 16f))
                }
            }
            // Stops that came while the screen was away are asked for again (otherwise the
            // centre is within 300m of the last request and nothing is sent).
            currentMapCenter?.let { requestStops(it) }
        }
    }

    override fun onStart() {
        super.onStart()
        mMapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mMapView?.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every change to the search text starts a new search.
        requireView().findViewById<FloatingSearchView>(R.id.searchView).setOnQueryChangeListener { oldQuery, newQuery ->
            search(newQuery)
        }
        // Pressing search uses only the place search and acts on its first result. An empty result
        // list does nothing.
        requireView().findViewById<FloatingSearchView>(R.id.searchView).setOnSearchListener(object : FloatingSearchView.OnSearchListener {
            override fun onSearchAction(query: String) {
                val trimmedQuery = query.trim()
                if (trimmedQuery.isEmpty()) {
                    requireView().findViewById<FloatingSearchView>(R.id.searchView).clearSuggestions()
                    return
                }

                val distanceBiasLocation = LocationHelper.lastKnownLocation(true)

                HttpRequest.placeAutocomplete(trimmedQuery, distanceBiasLocation, { query, results ->
                    if (results.isEmpty()) {
                        return@placeAutocomplete
                    }
                    requireActivity().runOnUiThread {
                        searchResultSelected(results.first())
                    }
                }, {
                })
            }
            override fun onSuggestionClicked(searchSuggestion: SearchSuggestion) {
                val selectedSuggestion = searchSuggestion as PlaceSearchSuggestion

                // What3words suggestions need an additional request to get the full result.
                val searchResult = selectedSuggestion.searchResult
                // What3words suggestions need another lookup before they can be acted on. A null
                // result is ignored.
                if (searchResult.category == "w3w") {
                    // Additional request required.
                    HttpRequest.what3WordsResult(searchResult.id, { result ->
                        if (result == null) {
                            return@what3WordsResult
                        }
                        searchResultSelected(result)
                    }, {
                    })

                    // Setting lastQuery to the chosen suggestion's text makes responses still
                    // pending for the typed query be dropped.
                    lastQuery = selectedSuggestion.body
                    requireView().findViewById<FloatingSearchView>(R.id.searchView).clearSuggestions()
                    requireView().findViewById<FloatingSearchView>(R.id.searchView).clearSearchFocus()
                    return
                }

                lastQuery = selectedSuggestion.body
                searchResultSelected(selectedSuggestion.searchResult)

                // Hide the search dropdown from view.
                requireView().findViewById<FloatingSearchView>(R.id.searchView).clearSuggestions()
                requireView().findViewById<FloatingSearchView>(R.id.searchView).clearSearchFocus()
            }
        })
        requireView().findViewById<FloatingSearchView>(R.id.searchView).setOnFocusChangeListener(object : FloatingSearchView.OnFocusChangeListener {
            override fun onFocus() {
                populateDefaultSearchResults()
            }
            override fun onFocusCleared() {
                requireView().findViewById<FloatingSearchView>(R.id.searchView).setSearchBarTitle("")
            }
        })
        // The icon checks run in order and the last match wins. A stop point's icon overrides
        // every other. HOME and WORK replace the title with a label and move the place name into
        // the subtitle.
        requireView().findViewById<FloatingSearchView>(R.id.searchView).setOnBindSuggestionCallback(object : SearchSuggestionsAdapter.OnBindSuggestionCallback {
            override fun onBindSuggestion(suggestionView: View, leftIcon: ImageView, textView: TextView, item: SearchSuggestion, itemPosition: Int) {
                // The callback only gives us the base class 'SearchSuggestion', so cast it.
                val suggestion = item as PlaceSearchSuggestion
                val searchResult = suggestion.searchResult

                textView.text = searchResult.title

                val lblSubtitle: TextView = suggestionView.findViewById(R.id.subtitle)
                // Rows are reused, so the subtitle is hidden before being shown again only when
                // there is text for it.
                lblSubtitle.visibility = View.GONE
                if (searchResult.subtitle != null) {
                    lblSubtitle.text = searchResult.subtitle
                    lblSubtitle.visibility = View.VISIBLE
                }

                leftIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.mipmap.ic_search_searchresult, null))
                if (searchResult.id == "userLocation") {
                    leftIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.mipmap.ic_search_mylocation, null))
                }
                if (searchResult.category == "recent") {
                    leftIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.mipmap.ic_search_recent, null))
                }
                if (searchResult.category == "showMap") {
                    leftIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.mipmap.ic_search_choosefrommap, null))
                }
                if (searchResult.id == "HOME") {
                    leftIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.mipmap.ic_search_home, null))
                    textView.text = l10n.text("[home]")
                    lblSubtitle.text = searchResult.title
                    lblSubtitle.visibility = View.VISIBLE
                }
                if (searchResult.id == "WORK") {
                    leftIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.mipmap.ic_search_work, null))
                    textView.text = l10n.text("[work]")
                    lblSubtitle.text = searchResult.title
                    lblSubtitle.visibility = View.VISIBLE
                }
                if (searchResult.category == "savedPlace") {
                    leftIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.mipmap.ic_search_place, null))
                }

                if (searchResult.stopPoint != null) {
                    val stopPoint = searchResult.stopPoint!!
                    leftIcon.setImageResource(TransitIcon.circular(stopPoint.transitMode, stopPoint.icon))
                }
            }
        })

        requireView().findViewById<FrameLayout>(R.id.btnServiceAlerts).setOnClick {
            val intent = Intent(activity, ServiceAlertsScreen::class.java)
            requireActivity().startActivity(intent)
        }

        requireView().findViewById<FrameLayout>(R.id.btnTakeMeHome).setOnClick {
            takeMeHome()
        }
    }
}

/*
 * Loads a route's patterns from the backend and shows one at a time, both as stop rows and as a
 * line with stop markers on the map. The map arrives in onMapReady and the patterns in the
 * routeMap callback, in either order. Each stores its part in a field and calls drawPattern, which
 * draws only once both are present. Choosing a direction in the picker runs showPattern again,
 * which replaces the rows and redraws the map. The MapView is handed each of the activity's
 * lifecycle calls, as the Maps SDK requires for a MapView used directly in an activity.
 */
package com.soldeza.totaltransit.screens

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson

import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.Route
import com.soldeza.totaltransit.models.RoutePattern
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.Utils
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.static_.setOnClick
import com.soldeza.totaltransit.ui.BaseActivity
import com.soldeza.totaltransit.ui.RouteDirectionActionSheet
import com.soldeza.totaltransit.ui.RouteStopMarker
import com.soldeza.totaltransit.ui.UIUtils

/**
 * One route: the chosen direction (pattern) with its line and stops on the map, and its stops
 * listed. The direction button opens the pattern picker.
 */
class RouteMapScreen : BaseActivity(), OnMapReadyCallback {

    /**
     * Read from the intent in onCreate; gives the title and the colour of the line and markers,
     * and is sent with the route-map request.
     */
    lateinit var route: Route
    /**
     * Empty until the request succeeds; the direction button hands this list to the picker as it
     * is at the time of the tap.
     */
    var routePatterns: List<RoutePattern> = listOf()
    /**
     * Null until showPattern runs; drawPattern does nothing while it is null.
     */
    var selectedPattern: RoutePattern? = null
    /**
     * Null until onMapReady; drawPattern does nothing while it is null.
     */
    private var map: GoogleMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_map)

        // The route comes in as JSON under "payload".
        route = Gson().fromJson(intent.getStringExtra("payload"), Route::class.java)

        UIUtils.setScreenTheme(this, route.formattedName(), R.color.routesPrimary, R.color.routesDark)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The MapView gets its own onCreate, with the activity's saved state, before getMapAsync
        // is called on it.
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        findViewById<MapView>(R.id.mapView).getMapAsync(this)

        findViewById<Button>(R.id.btnDirection).setOnClick {
            // The picker calls back with an index into routePatterns.
            RouteDirectionActionSheet.show(this, routePatterns) { index -> showPattern(index) }
        }

        // Precondition: the response holds at least one pattern, as showPattern(0) indexes the
        // list directly.
        HttpRequest.routeMap(route, { routeMap ->
            runOnUiThread {
                routePatterns = routeMap.routePatterns
                showPattern(0)
            }
        }, { error ->
            runOnUiThread {
                // On failure the loading and board frames are both hidden, and only the error text
                // shows.
                findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
                findViewById<FrameLayout>(R.id.frameBoard).visibility = View.GONE
                findViewById<FrameLayout>(R.id.frameError).visibility = View.VISIBLE
                findViewById<TextView>(R.id.lblError).text = error
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * selectedPattern is set before drawPattern, so the redraw uses the new pattern; if the map is
     * not ready yet, onMapReady draws it later.
     */
    private fun showPattern(index: Int) {
        val pattern = routePatterns[index]
        selectedPattern = pattern

        findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
        findViewById<Button>(R.id.btnDirection).text = l10n.text("[to_x]", pattern.destination)

        drawPattern()

        // One bitmap is drawn and shared by every stop row.
        val stopIcon = RouteStopMarker.drawCanvas(route.uiColor())
        val vwStops = findViewById<LinearLayout>(R.id.vwStops)
        // Rows of the previously chosen direction are removed before the new stops are added.
        vwStops.removeAllViews()
        for (stop in pattern.stops) {
            val row = layoutInflater.inflate(R.layout.tablerow_screen_item, vwStops, false)
            row.findViewById<ImageView>(R.id.iconLeft).setImageBitmap(stopIcon)
            row.findViewById<ImageView>(R.id.iconLeft).visibility = View.VISIBLE
            row.findViewById<TextView>(R.id.lblTitle).text = stop.name
            vwStops.addView(row)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // Draws at once if the pattern already came in; otherwise showPattern draws it later.
        drawPattern()
    }

    /**
     * Runs once both the map and the pattern are there; the map then shows only this pattern's
     * line and stops.
     */
    private fun drawPattern() {
        val googleMap = map ?: return
        val pattern = selectedPattern ?: return
        val color = route.uiColor()

        // Clearing removes the previous direction's line and markers, so switching directions does
        // not stack them.
        googleMap.clear()

        val polylineOptions = PolylineOptions()
        // Each decoded coordinate becomes one vertex of the line, in order.
        for (coordinate in Utils.decodePolyline(pattern.polyline)) {
            polylineOptions.add(coordinate.latLng())
        }
        val polyline = googleMap.addPolyline(polylineOptions)
        polyline.color = color
        // A width of 5 dp is converted to pixels, so the line looks equally thick on any screen
        // density.
        polyline.width = UIUtils.pixelsFromDP(5).toFloat()

        val stopIcon = BitmapDescriptorFactory.fromBitmap(RouteStopMarker.drawCanvas(color))
        for (stop in pattern.stops) {
            googleMap.addMarker(MarkerOptions()
                .position(stop.coordinate.latLng())
                .title(stop.name)
                .icon(stopIcon))
        }

        // The camera starts on the middle stop of the pattern.
        if (pattern.stops.isNotEmpty()) {
            // Integer division picks the middle: 7 stops give index 3, the fourth stop; 6 stops
            // also give index 3, the later of the two middle stops. Zoom level 13 is fixed.
            val middleStop = pattern.stops[pattern.stops.size / 2]
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(middleStop.coordinate.latLng(), 13f))
        }
    }

    /**
     * The lifecycle overrides below pass each activity lifecycle call on to the MapView.
     */
    override fun onStart() {
        super.onStart()
        findViewById<MapView>(R.id.mapView).onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onStop() {
        super.onStop()
        findViewById<MapView>(R.id.mapView).onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView).onDestroy()
    }
}

/*
 * Robolectric tests of the Home map, run through HomeSupport: each test starts MainScreen with its
 * Home fragment and waits for the map and the local information. It then compares what the map
 * draws, and which dialog or label appears, with answers fetched straight from HttpRequest,
 * LocalInformationHelper and the stored settings. HomeSupport.settled keeps the asserts in step:
 * it runs an action, joins the request threads that action started, then idles the main looper so
 * their posted callbacks have landed. The tests share state through Global, UserSettings and the
 * default EventBus.
 */
package com.soldeza.totaltransit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.MessageEvent
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.screens.MainScreen_Home
import com.soldeza.totaltransit.screens.MainScreen_PlanTrip
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.LocalInformationHelper
import com.soldeza.totaltransit.static_.UserSettings
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.concurrent.thread

/** Job 2, the Home map: stop markers, panning, route overlays, the alert lozenge, take me home / to work. */
@RunWith(AppTestRunner::class)
class HomeMapTest {
    /**
     * The map's last stop request is read back from the "last_map_location" setting; the !! fails
     * the test if nothing has been stored yet.
     */
    private fun requested() = UserSettings.getObject("last_map_location", GeoCoordinate::class.java)!!

    @Test
    fun drawsNearbyStopsOverlaysAndLozengeAndRequestsStopsAfterA300mPan() {
        val (screen, home) = HomeSupport.start()
        val map = screen.findViewById<MapView>(R.id.mapView)
        val first = requested()
        Global.currentLocation = Placemark("Here", first)
        // The expected markers are the distinct ids of the stops near the first request, kept as a
        // set so stops fetched again later are not counted twice.
        val stops = HomeSupport.nearbyStops(first).map { it.id }.toMutableSet()
        val overlays = LocalInformationHelper.getRouteOverlays()
        val (markers, lines) = HomeSupport.drawn(map)
        assertEquals(stops.size, markers)
        // Each overlay polyline must give two drawPath calls, so 3 polylines across the overlays
        // mean 6 recorded colours; the next line also needs every overlay's uiColor among them.
        assertEquals(overlays.sumOf { it.polylines.size } * 2, lines.size)
        assertTrue(overlays.isNotEmpty() && lines.containsAll(overlays.map { it.uiColor() }))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btnServiceAlerts).visibility)
        // createdFromResId names the resource the lozenge drawable came from, so the red lozenge
        // is checked by id rather than by pixels.
        assertEquals(R.mipmap.servicealert_lozenge_red, shadowOf(screen.findViewById<ImageView>(R.id.imgServiceAlerts).drawable).createdFromResId)

        // 0.0026 degrees of latitude is about 290 m, at roughly 111 km per degree, which is under
        // the 300 m in the test's name, so the stored request must stay at first.latitude.
        home.map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(first.latitude + 0.0026, first.longitude)))
        // Waiting for Global.lastMapCenter to reach the new latitude shows the camera move was
        // handled before the check that no request followed it.
        TestSupport.waitFor("camera idle") { Global.lastMapCenter?.latitude == first.latitude + 0.0026 }
        assertEquals(first.latitude, requested().latitude, 0.0)
        val bankside = GeoCoordinate(51.5079, -0.0985)
        home.map.moveCamera(CameraUpdateFactory.newLatLng(bankside.latLng()))
        // The request counts as made once the stored longitude equals Bankside's.
        TestSupport.waitFor("a request 2 km away") { requested().longitude == bankside.longitude }
        stops += HomeSupport.nearbyStops(bankside).map { it.id }
        // Waiting until the marker count equals the size of the union checks both that the new
        // stops appear and that stops already shown are not drawn a second time.
        TestSupport.waitFor("the new stops drawn once") { HomeSupport.drawn(map).first == stops.size }

        // once centred on the user, the map is moved; the local information lands (on its request
        // thread) as the user leaves for Routes, where the map asks for its stops: drawn back on Home
        HomeSupport.settled { EventBus.getDefault().post(MessageEvent("location-updated")) }
        // Posting from a separate thread and joining it delivers the local-information event off
        // the main thread before the map is moved.
        thread { EventBus.getDefault().post(MessageEvent("local-information-updated")) }.join()
        val wharf = GeoCoordinate(51.5050, -0.0195)
        home.map.moveCamera(CameraUpdateFactory.newLatLng(wharf.latLng()))
        screen.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.tab_routes
        // Idling the main looper after the switch to Routes lets the pending camera move make its
        // request while Home is not the selected tab.
        HomeSupport.settled { shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(wharf.longitude, requested().longitude, 0.0)
        screen.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.tab_home
        stops += HomeSupport.nearbyStops(wharf).map { it.id }
        // Back on Home, every stop fetched while Routes was showing must now be drawn.
        TestSupport.waitFor("the stops that came meanwhile") { HomeSupport.drawn(map).first == stops.size }
    }

    @Test
    fun takeMeHomeOrToWork() {
        val (screen, _) = HomeSupport.start()
        val button = screen.findViewById<View>(R.id.btnTakeMeHome)
        // Reads the title of the latest AlertDialog Robolectric recorded, so each check sees the
        // dialog opened by the click just before it.
        fun alert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title
        // Setting the location and posting "location-updated" inside settled lets the button and
        // its label react before the next assertion.
        fun at(latitude: Double, longitude: Double) = HomeSupport.settled {
            Global.currentLocation = Placemark("Here", GeoCoordinate(latitude, longitude))
            EventBus.getDefault().post(MessageEvent("location-updated"))
        }
        // With no current location the button asks for one; with a location but no saved home, it
        // asks for a home to be set.
        button.performClick()
        assertEquals(screen.getString(R.string.dialog_dont_know_current_location_header), alert())
        at(51.5077, -0.1281)
        button.performClick()
        assertEquals(screen.getString(R.string.dialog_set_home_location_header), alert())

        UserSettings.setObject("saved.places.home", Placemark("Casa", GeoCoordinate(51.5094, -0.1281)))
        UserSettings.setObject("saved.places.work", Placemark("Office", GeoCoordinate(51.5138, -0.0984)))
        // Home is at 51.5094, so 51.5076 is about 200 m from it and 51.5077 about 189 m; the two
        // give different labels, so the switch lies between those distances.
        at(51.5076, -0.1281)
        assertEquals(screen.getString(R.string.take_me_home), screen.findViewById<TextView>(R.id.lblTakeMeHome).text)
        at(51.5077, -0.1281)
        assertEquals(screen.getString(R.string.take_me_to_work), screen.findViewById<TextView>(R.id.lblTakeMeHome).text)
        button.performClick()
        // Clicking with "take me to work" showing must open Plan Trip with the work place's name,
        // "Office", among its texts.
        TestSupport.waitFor("plan trip to work") { HomeSupport.planned(screen).contains("Office") }
    }
}

/** What the Home tests share: starting Home, tapping the map, what the map draws. */
object HomeSupport {
    /** Starts Home, then refreshes the local information as its minute timer does; all answered. */
    fun start(): Pair<MainScreen, MainScreen_Home> {
        // lateinit because the screen is assigned inside the settled lambda.
        lateinit var screen: MainScreen
        val application = RuntimeEnvironment.getApplication()
        // Starts MainScreen from the app's own launch intent; the !! fails if the package has
        // none.
        settled { screen = TestSupport.start(MainScreen::class.java, application.packageManager.getLaunchIntentForPackage(application.packageName)!!) }
        // A non-null Global.lastMapCenter is the sign that the map has reported its centre.
        TestSupport.waitFor("the map") { Global.lastMapCenter != null }
        // Running the refresh inside settled joins its request thread, so the local information is
        // in place before any test reads it.
        settled { LocalInformationHelper.request() }
        // The cast fails unless frameContent holds the Home fragment.
        return screen to screen.supportFragmentManager.findFragmentById(R.id.frameContent) as MainScreen_Home
    }

    /** Runs [action], waits for the request threads it started, then runs what they posted. */
    fun settled(action: () -> Unit) {
        // Only threads that appear during the action and carry a default "Thread-N" name are
        // joined, each for at most 15 s. Threads that were already running, or that have their own
        // names, are not waited for.
        val before = Thread.getAllStackTraces().keys
        action()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(15000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Turns a callback call into a direct result by polling until the callback has stored a
     * non-null answer; a callback that answers null leaves the wait to TestSupport.waitFor's
     * limit.
     */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var answer: T? = null
        call { answer = it }
        TestSupport.waitFor("an answer") { answer != null }
        return answer!!
    }

    fun nearbyStops(at: GeoCoordinate): List<StopPoint> = await { HttpRequest.nearbyStops(at, it) }

    /** The markers and the line colours the map view draws. */
    fun drawn(map: View): Pair<Int, List<Int>> {
        // Drawing into a Canvas subclass backed by a 1×1 bitmap counts each Rect-based drawBitmap
        // and each drawCircle as a marker and records the paint colour of each drawPath; all other
        // draw calls are ignored.
        var markers = 0
        val lines = mutableListOf<Int>()
        map.draw(object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawBitmap(b: Bitmap, s: Rect?, d: Rect, p: Paint?) { markers++ }
            override fun drawCircle(x: Float, y: Float, r: Float, p: Paint) { markers++ }
            override fun drawPath(path: Path, p: Paint) { lines += p.color }
        })
        return markers to lines
    }

    /** A finger tap just above a map point (markers stand on their point). */
    fun tap(home: MainScreen_Home, at: LatLng) {
        // The projection gives the pixel of the map point; the touch lands 3 px above it.
        val p = home.map.projection.toScreenLocation(at)
        // Down and up share one timestamp, so the pair reads as a tap rather than a long press.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            home.requireView().findViewById<MapView>(R.id.mapView).dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x.toFloat(), p.y - 3f, 0))
        }
    }

    /** Clicks the nearest clickable view around the text shown. */
    fun click(root: View, text: String): Boolean {
        var v = find(root, text)
        // Walks up from the matching text to the first ancestor with a click listener; the !!
        // throws if the text is missing or no ancestor is clickable.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        return v!!.performClick()
    }

    /**
     * Depth-first search for the first shown TextView whose text matches exactly.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.isShown && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * Gives the texts of the Plan Trip fragment, or an empty list while another fragment fills
     * frameContent.
     */
    fun planned(screen: MainScreen): List<String> =
        (screen.supportFragmentManager.findFragmentById(R.id.frameContent) as? MainScreen_PlanTrip)?.let { TestSupport.texts(it.requireView()) } ?: emptyList()
}

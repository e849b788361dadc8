/*
 * Checks helpers of Utils and UIUtils against known answers. Distance is compared with the Maps
 * utility library's SphericalUtil and polyline decoding with a fixed encoded string. It also
 * covers deep copies, region bounds, and timers awaited through waitFor. Then it checks route
 * colours and their fallbacks, dp conversion at a set density, LatLng interpolation, and the
 * toolbar and status-bar colours of the service-alerts screen.
 */
package com.soldeza.totaltransit

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.soldeza.totaltransit.models.GeoBounds
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Route
import com.soldeza.totaltransit.screens.ServiceAlertsScreen
import com.soldeza.totaltransit.static_.Utils
import com.soldeza.totaltransit.ui.UIUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Job 20: Utils (distance, polyline, deepCopy, region, timers) and UIUtils (colours, pixels, animation, screen theme). */
@RunWith(AppTestRunner::class)
class UtilsTest {
    @Test
    fun distancesPolylinesCopiesAndRegions() {
        val trafalgar = GeoCoordinate(51.5077, -0.1281)
        val stPauls = GeoCoordinate(51.5138, -0.0984)
        // Must be within 10 m of SphericalUtil's great-circle distance, over a span of about 2.2
        // km.
        assertEquals(SphericalUtil.computeDistanceBetween(trafalgar.latLng(), stPauls.latLng()), Utils.distance(trafalgar, stPauls), 10.0)
        // The same point must give exactly 0, with no tolerance.
        assertEquals(0.0, Utils.distance(trafalgar, GeoCoordinate(51.5077, -0.1281)), 0.0)

        // Three points; each decoded coordinate is rounded to 5 decimals, the encoding's
        // precision, before comparing.
        val line = Utils.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        assertEquals(listOf(38.5, -120.2, 40.7, -120.95, 43.252, -126.453), line.flatMap { listOf(it.latitude, it.longitude) }.map { Math.round(it * 1e5) / 1e5 })
        // null input gives an empty list rather than throwing.
        assertEquals(0, Utils.decodePolyline(null).size)

        val bounds = GeoBounds().apply { add(trafalgar) }
        // The copy must be independent: adding St Paul's moves the copy's southeast corner east to
        // -0.0984, while the original stays at Trafalgar's -0.1281.
        val copy = Utils.deepCopy(bounds, GeoBounds::class.java)!!
        copy.add(stPauls)
        assertEquals(listOf(-0.1281, -0.0984), listOf(bounds.southeast.longitude, copy.southeast.longitude))
        // null in gives null out.
        assertNull(Utils.deepCopy(null, GeoBounds::class.java))

        val box = arrayOf(45.0, -80.0, 40.0, -70.0)
        // Only a strictly inside point counts: (42, -75) lies within latitudes 40 to 45 and
        // longitudes -80 to -70.
        assertTrue(Utils.isWithinRegion(GeoCoordinate(42.0, -75.0), box))
        // A point exactly on any of the four edges, at latitude 45 or 40 or longitude -80 or -70,
        // is outside.
        listOf(GeoCoordinate(45.0, -75.0), GeoCoordinate(40.0, -75.0), GeoCoordinate(42.0, -80.0), GeoCoordinate(42.0, -70.0))
            .forEach { assertFalse(Utils.isWithinRegion(it, box)) }
    }

    @Test
    fun timersRunLaterOnceOrRepeatedly() {
        val once = AtomicInteger()
        val ticks = AtomicInteger()
        val cancelled = AtomicBoolean()
        val last = AtomicBoolean()
        // Fires once after 10 ms; the final check of once proves it did not repeat.
        Utils.setTimeout({ once.incrementAndGet() }, 10)
        // Cancelled before its 30 ms ran out, so the flag must stay false.
        Utils.setTimeout({ cancelled.set(true) }, 30).cancel()
        val interval = Utils.setInterval({ ticks.incrementAndGet() }, 10)
        TestSupport.waitFor("five ticks") { ticks.get() >= 5 }
        interval.cancel()
        // The tick count at the moment of cancelling; the last check allows at most one tick after
        // it.
        val ticked = ticks.get()
        // 80 ms gives a still-running 10 ms interval room for about eight more ticks, so seeing
        // one at most shows the cancel took hold.
        Utils.setTimeout({ last.set(true) }, 80)
        TestSupport.waitFor("the last timer") { last.get() }
        assertEquals(1, once.get())
        assertFalse(cancelled.get())
        assertTrue(ticks.get() - ticked <= 1)
    }

    @Test
    fun coloursPixelsAnimationAndScreenTheme() {
        fun route(color: String?, text: String?) = Route().apply { this.color = color; textColor = text }
        val blue = Color.parseColor("#2f50a3")
        // A null or unparseable colour gives the default blue #2f50a3; a valid one such as #ff0000
        // is used as is.
        assertEquals(listOf(blue, Color.RED, blue), listOf(null, "#ff0000", "nonsense").map { route(it, null).uiColor() })
        // The text colour falls back to white in the same way, and #000000 gives black.
        assertEquals(listOf(Color.WHITE, Color.BLACK, Color.WHITE), listOf(null, "#000000", "nonsense").map { route(null, it).uiTextColor() })

        // tvdpi is 213 dpi, a scale of 1.33125. So 16 dp is 21.3 px and 3 dp is 3.99 px; expecting
        // 21 and 4 shows the result is rounded, since truncating would give 3 and rounding up
        // would give 22.
        RuntimeEnvironment.setQualifiers("tvdpi")
        assertEquals(listOf(21, 4), listOf(UIUtils.pixelsFromDP(16), UIUtils.pixelsFromDP(3)))

        // A linear blend a quarter of the way: 10 + 0.25 × (20 − 10) = 12.5 and 20 + 0.25 × (40 −
        // 20) = 25.
        val mid = UIUtils.LatLngEvaluator().evaluate(0.25f, LatLng(10.0, 20.0), LatLng(20.0, 40.0))
        assertEquals(listOf(12.5, 25.0), listOf(mid.latitude, mid.longitude))

        // Started with the default intent, which carries no extras.
        val screen = TestSupport.start(ServiceAlertsScreen::class.java)
        val toolbar = screen.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(screen.getString(R.string.screens_service_alerts), screen.supportActionBar!!.title)
        // The toolbar must be painted in the departures colour and the status bar in its dark
        // variant.
        assertEquals(screen.getColor(R.color.departuresPrimary), (toolbar.background as ColorDrawable).color)
        assertEquals(screen.getColor(R.color.departuresDark), screen.window.statusBarColor)
    }
}

/*
 * Checks TransitIcon's lookups and the bitmaps the three stop markers draw. The first test passes
 * each lookup a mode or icon name, sometimes with a second name. It compares the returned resource
 * IDs with one list in the same order, then loads each ID to prove it exists. The second test
 * draws every marker in red with native graphics, then reads its size, a corner pixel and pixels
 * along the middle row.
 */
package com.soldeza.totaltransit

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.soldeza.totaltransit.static_.AppDelegate
import com.soldeza.totaltransit.ui.IntermediateStopMarker
import com.soldeza.totaltransit.ui.LiveProgressStopMarker
import com.soldeza.totaltransit.ui.RouteStopMarker
import com.soldeza.totaltransit.ui.TransitIcon
import com.soldeza.totaltransit.ui.UIUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Job 20: TransitIcon's lookups and fallbacks, and the three stop-marker drawings. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransitIconAndMarkersTest {
    @Test
    fun iconsFallBackToTheFallbackModeThenTheBus() {
        // Waits until the app has finished starting before any lookup or resource load.
        TestSupport.appReady()
        val found = listOf(
            TransitIcon.circular("bus", "gb.london.dlr"), TransitIcon.circular("gb.unknown", "train"),
            TransitIcon.circular("gb.unknown", "gb.other"), TransitIcon.circular("subway"),
            TransitIcon.pole("bus_dir_ne"), TransitIcon.pole("bus_dir_N"), TransitIcon.pole("bus_dir_ne", "gb.london.underground"),
            TransitIcon.transparentCircular("gb.london.underground"), TransitIcon.transparentCircular("ferry", "gb.tfl-roundel"),
            TransitIcon.transparentSquare("gb.national-rail"), TransitIcon.transparentSquare("gb.unknown"),
            TransitIcon.vehicle("tram-live"), TransitIcon.vehicle("tram-estimated"))
        // Read in step with the calls above. A known second name wins over the first, giving the
        // DLR icon and the underground pole. An unknown first name gives the known second one,
        // train. Two unknown names give the bus icon. A pole spelt "N" rather than "ne" gives the
        // plain bus pole. A transparent circle, a square or a vehicle with no icon of its own
        // gives the bus one.
        assertEquals(listOf(
            R.mipmap.transiticon_gb_londondlr, R.mipmap.transiticon_train, R.mipmap.transiticon_bus, R.mipmap.transiticon_subway,
            R.mipmap.marker_transitstop_bus_direction_ne, R.mipmap.marker_transitstop_bus, R.mipmap.marker_transitstop_gb_londonunderground,
            R.mipmap.lineicon_bus, R.mipmap.lineicon_tfl, R.drawable.squareicon_gb_nationalrail, R.drawable.squareicon_bus,
            R.mipmap.vehicleicon_tram_live, R.mipmap.vehicleicon_bus), found)
        // ContextCompat.getDrawable throws for an ID it cannot load, so every ID returned above
        // must name a real resource.
        found.forEach { assertNotNull(ContextCompat.getDrawable(AppDelegate.applicationContext(), it)) }
    }

    @Test
    fun markersAreSixteenDpRingsInTheirColourWithAWhiteCentre() {
        TestSupport.appReady()
        // 16 dp in pixels at the test's density: both the width and the height each marker must
        // have.
        val size = UIUtils.pixelsFromDP(16)
        // Across the middle row, as fractions of the width: outside, ring, centre (design units of 10).
        fun row(marker: Bitmap, vararg at: Double) = at.map { marker.getPixel((it * size).toInt(), size / 2) }
        val clear = Color.TRANSPARENT
        val white = Color.WHITE
        val red = Color.RED
        // The corner pixel must be clear, since each marker is a round shape inside its square
        // bitmap.
        listOf(IntermediateStopMarker.drawCanvas(red), LiveProgressStopMarker.drawCanvas(red), RouteStopMarker.drawCanvas(red))
            .forEach { assertEquals(listOf(size, size, clear), listOf(it.width, it.height, it.getPixel(0, 0))) }
        // The intermediate marker leaves clear space outside its ring at 0.1 and 0.9 of the width,
        // while the other two markers are already red at 0.15 and 0.85.
        assertEquals(listOf(clear, red, white, red, clear), row(IntermediateStopMarker.drawCanvas(red), 0.1, 0.27, 0.5, 0.72, 0.9))
        assertEquals(listOf(red, white, red), row(LiveProgressStopMarker.drawCanvas(red), 0.15, 0.5, 0.85))
        assertEquals(listOf(red, white, red), row(RouteStopMarker.drawCanvas(red), 0.15, 0.5, 0.85))
    }
}

/*
 * Small helpers for views and screens: a LatLng interpolator for property animators, colour
 * parsing that falls back to a default, rendering a view into a bitmap, and colour and density
 * lookups through the application context. The screen helpers style the toolbar and status bar of
 * a BaseActivity, with setScreenTheme calling setScreenStatusBar as its last step.
 */
package com.soldeza.totaltransit.ui

import android.animation.TypeEvaluator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.WindowManager

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.soldeza.europe.uk.R
import com.soldeza.totaltransit.static_.AppDelegate

import kotlin.math.roundToInt

class UIUtils {

    class LatLngEvaluator : TypeEvaluator<LatLng> {

        /**
         * Interpolates latitude and longitude linearly and separately; fraction 0.5 from (0,0) to
         * (10,20) gives (5,10).
         */
        override fun evaluate(fraction: Float, start: LatLng, finish: LatLng): LatLng {
            val lat = start.latitude + (finish.latitude - start.latitude) * fraction
            val lng = start.longitude + (finish.longitude - start.longitude) * fraction

            return LatLng(lat, lng)
        }
    }

    companion object {
        /**
         * A null or unparseable colour gives the default; "#ff0000" parses, while "nope" throws
         * IllegalArgumentException, which is caught.
         */
        fun parseColor(color: String?, default: String = "#2f50a3"): Int {
            if (color == null)
                return Color.parseColor(default)
            return try {
                Color.parseColor(color)
            } catch (e: Exception) {
                Color.parseColor(default)
            }
        }

        fun bitmapFromView(view: View, width: Int, height: Int): Bitmap {
            // The raw width and height go to measure unchanged, so they are read as MeasureSpec
            // values, while layout and the bitmap use them as pixels.
            view.measure(width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.layout(0, 0, width, height)
            view.draw(canvas)
            return bitmap
        }

        fun getColorFromID(id: Int): Int {
            return ContextCompat.getColor(AppDelegate.applicationContext(), id)
        }

        fun pixelsFromDP(dp: Int): Int {
            // Rounds to the nearest pixel; 16 dp at density 2.75 gives 44.
            return (dp * AppDelegate.applicationContext().resources.displayMetrics.density).roundToInt()
        }

        fun setScreenStatusBar(activity: BaseActivity, colorId: Int) {
            // The status bar colour only takes effect once translucency is cleared and the window
            // draws system bar backgrounds.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.statusBarColor = getColorFromID(colorId)
        }

        fun setScreenTheme(activity: BaseActivity, name: String, backgroundColorId: Int, statusBarColorId: Int) {
            // The activity's layout must contain R.id.toolbar, which is styled before it becomes
            // the support action bar.
            val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
            toolbar.setBackgroundColor(getColorFromID(backgroundColorId))
            toolbar.setTitle(name)
            activity.setSupportActionBar(toolbar)
            setScreenStatusBar(activity, statusBarColorId)
        }
    }
}

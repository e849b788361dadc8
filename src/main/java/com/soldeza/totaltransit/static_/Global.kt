/*
 * Holds process-wide state in a companion object so any screen can read or replace it without an
 * instance. The location flag, current placemark, last map center and last search result are plain
 * mutable vars with no synchronization. Device height and width in dp are computed on first
 * request from the display metrics and then cached in private fields, where 0.0 means not yet
 * computed.
 */
package com.soldeza.totaltransit.static_

import android.content.res.Resources
import android.util.DisplayMetrics
import androidx.core.os.ConfigurationCompat
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.SearchResult

///
/// Static global vars
///

class Global {


    companion object {

        ///
        /// VARS
        ///
        var locationServicesEnabled: Boolean = false
        var currentLocation:         Placemark? = null
        var lastMapCenter:           GeoCoordinate? = null
        var searchResult:            SearchResult? = null

        ///
        /// Methods.
        ///

        // The device size in dp is computed once and cached.
        fun deviceHeight(): Double {

            if (_deviceHeight > 0) return _deviceHeight

            val dm: DisplayMetrics = AppDelegate.applicationContext().resources.displayMetrics

            // Pixels divided by density give dp, e.g. 2340 px at density 2.75 gives about 850.9
            // dp; the value is cached, so later display changes are not picked up.
            _deviceHeight = (dm.heightPixels / dm.density).toDouble()
            return _deviceHeight
        }

        fun deviceWidth(): Double {

            if (_deviceWidth > 0) return _deviceWidth

            val dm: DisplayMetrics = AppDelegate.applicationContext().resources.displayMetrics

            _deviceWidth = (dm.widthPixels / dm.density).toDouble()
            return _deviceWidth
        }

        private var _deviceHeight: Double = 0.0
        private var _deviceWidth: Double = 0.0

        fun userLocale(): String {

            // Reads the first system locale rather than any app-level override, so a device set to
            // US English returns "en".
            val languageCode: String = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0).language
            return languageCode
        }
    }
}

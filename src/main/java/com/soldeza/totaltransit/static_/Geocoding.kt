package com.soldeza.totaltransit.static_

import android.location.Geocoder
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import java.io.IOException
import java.util.Locale
import kotlin.concurrent.thread

///
/// Geocodes an address and returns a Placemark.
///

class Geocoding {

    ///
    /// Public methods.
    ///

    companion object {

        ///
        /// Geocodes a string to a Placemark object.
        /// The Placemark object with the GPS coordinate is
        /// returned if successful.
        ///

        fun getLocationFromAddress(address: String, callback: (Placemark?) -> Unit) {

            // Geocoder blocks, so it runs on a new thread; the callback is called on that thread,
            // not the main thread.
            thread {

                val geocoder = Geocoder(AppDelegate.applicationContext(), Locale.getDefault())
                // A geocoder failure (no network or service) counts as no match.
                val results = try { geocoder.getFromLocationName(address, 1) } catch (e: IOException) { listOf() }
                // Only the first match is asked for; with no match the callback gets null.
                if (results.count() == 0) {

                    callback(null)
                    return@thread
                }

                // The placemark keeps the caller's address text, not a name from the geocoder.
                val placemark = Placemark(address, GeoCoordinate(results[0].latitude, results[0].longitude))
                callback(placemark)
            }
        }

        ///
        /// Takes reverse geocoding of a coordinate and returns a Placemark
        /// object. Can return "Unknown Adress" Placemark.
        ///

        fun reverseGeocode(location: GeoCoordinate, callback: (Placemark?) -> Unit) {

            thread {

                val unknownAddress = l10n.text("unknown_address")
                // This fallback keeps the given coordinate and is passed back when there is no
                // geocoder, no result or an IOException, so the callback never gets null here.
                val placemark = Placemark(unknownAddress, location)

                if (!Geocoder.isPresent()) {

                    callback(placemark)
                    return@thread
                }

                try {

                    val geoCoder = Geocoder(AppDelegate.applicationContext(), Locale.getDefault())
                    val results = geoCoder.getFromLocation(location.latitude, location.longitude, 1)

                    if (results.count() == 0) {

                        callback(placemark)
                        return@thread
                    }

                    // First try the administrative area
                    // that encompasses the coordinate.
                    var streetName = l10n.text("unknown_address")

                    // Each later non-null field overrides the earlier one, so the most specific
                    // wins: thoroughfare, then subLocality, locality, adminArea. With adminArea
                    // "California", locality "Oakland" and no street, the name is "Oakland".
                    if (results[0].adminArea != null) {
                        streetName = results[0].adminArea
                    }

                    // Try to find the more specific address.
                    if (results[0].locality != null) {
                        streetName = results[0].locality
                    }

                    if (results[0].subLocality != null) {
                        streetName = results[0].subLocality
                    }

                    if (results[0].thoroughfare != null) {
                        streetName = results[0].thoroughfare
                    }

                    val foundPlacemark = Placemark(streetName, location)
                    callback(foundPlacemark)

                } catch (e: IOException) {

                    // failure to get an address
                    callback(placemark)
                }
            }
        }
    }
}

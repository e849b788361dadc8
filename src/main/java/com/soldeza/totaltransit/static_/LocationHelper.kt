/*
 * Tracks the device position: it picks a fallback coordinate from stored settings when there is no
 * live fix, stores an IP-based guess on first launch, and runs fused location updates.
 * startLocationUpdates checks the app's location flag and builds a high-accuracy request. It then
 * asks the settings client to confirm device settings, and only after that registers the shared
 * callback with the lazily created fused client. The companion object holds one client and one
 * callback per process, so stopLocationUpdates removes the same callback instance that was
 * registered. Each fix replaces Global.currentLocation. Fixes that moved 10 or more are saved,
 * reverse geocoded and announced as "location-updated" on the EventBus.
 */
package com.soldeza.totaltransit.static_

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.MessageEvent
import com.soldeza.totaltransit.models.Placemark
import org.greenrobot.eventbus.EventBus

class LocationHelper {
    companion object {
        /**
         * Created on first use by createFusedLocationClient and then reused for both requesting
         * and removing updates.
         */
        private var fusedLocationClient: FusedLocationProviderClient? = null
        /**
         * One callback is shared by start and stop; removal only matches because
         * getLocationCallBack keeps returning this instance once it exists.
         */
        private var locationCallBack: LocationCallback? = null
        /**
         * Request code passed with the settings-resolution intent.
         */
        private const val REQUEST_CHECK_SETTINGS = 1

        /**
         * Coordinate of the last fix that was saved; new fixes closer than 10 to it are not saved.
         * It starts as a default GeoCoordinate, so the first fix is measured against that.
         */
        var lastCoordinate: GeoCoordinate = GeoCoordinate()

        /**
         * The "location-first-run" key is written before the lookup is scheduled, so later calls
         * return at once even if the IP lookup fails.
         */
        fun firstRun() {
            if (UserSettings.exists("location-first-run")) {
                return
            }

            UserSettings.setBool("location-first-run", true)

            // After a 3000 ms delay, the IP lookup runs only if no live fix has reached
            // Global.currentLocation.
            Utils.setTimeout(
                {
                    if (Global.currentLocation != null) return@setTimeout

                    // The null check is repeated in the result callback because a fix may arrive
                    // while the request is pending. The error callback is empty, so a failed
                    // lookup stores nothing.
                    HttpRequest.ipLocation({ coordinate: GeoCoordinate ->
                        if (Global.currentLocation != null) return@ipLocation

                        UserSettings.setObject("last-ip-location", coordinate)
                        EventBus.getDefault().post(MessageEvent("ip-location-updated"))
                    }) {}
                },
                3000
            )
        }

        /**
         * Precedence is: live fix, saved map center, last GPS fix, home place, last IP location,
         * then AppSettings.defaultLocation. For example, with no live fix and no map center, a
         * stored GPS fix is returned even if a home place exists.
         */
        fun initialLocation() : GeoCoordinate {
            val lastGpsLocation = UserSettings.getObject("last-gps-location", GeoCoordinate::class.java)
            val lastMapLocation = UserSettings.getObject("last-map-center", GeoCoordinate::class.java)
            val homeLocation = UserSettings.getObject("saved.places.home", Placemark::class.java)
            val lastIpLocation = UserSettings.getObject("last-ip-location", GeoCoordinate::class.java)

            // check global current location first
            if (Global.currentLocation == null) {
                // then check last saved map location
                if (lastMapLocation == null) {
                    // then check last saved gps location
                    if (lastGpsLocation == null) {
                        // then check saved home location
                        if (homeLocation == null) {
                            // then check last ip location
                            if (lastIpLocation == null) {
                                return AppSettings.defaultLocation
                            } else {
                                return lastIpLocation
                            }
                        } else {
                            return homeLocation.coordinate
                        }
                    } else {
                        return lastGpsLocation
                    }
                } else {
                    return lastMapLocation
                }
            } else {
                return Global.currentLocation!!.coordinate
            }
        }

        /**
         * This uses the same chain as initialLocation but leaves out the map center. With
         * skipGpsAndPin true, a stored map center wins over everything. If no map center is
         * stored, the chain below runs unchanged.
         */
        fun lastKnownLocation(skipGpsAndPin: Boolean = false) : GeoCoordinate {
            val lastGpsLocation = UserSettings.getObject("last-gps-location", GeoCoordinate::class.java)
            val lastMapLocation = UserSettings.getObject("last-map-center", GeoCoordinate::class.java)
            val homeLocation = UserSettings.getObject("saved.places.home", Placemark::class.java)
            val lastIpLocation = UserSettings.getObject("last-ip-location", GeoCoordinate::class.java)

            if (skipGpsAndPin && lastMapLocation != null) {
                return lastMapLocation
            }

            // check global current location first
            if (Global.currentLocation == null) {
                // then check last saved gps location
                if (lastGpsLocation == null) {
                    // then check saved home location
                    if (homeLocation == null) {
                        // then check last ip location
                        if (lastIpLocation == null) {
                            return AppSettings.defaultLocation
                        } else {
                            return lastIpLocation
                        }
                    } else {
                        return homeLocation.coordinate
                    }
                } else {
                    return lastGpsLocation
                }
            } else {
                return Global.currentLocation!!.coordinate
            }
        }

        /**
         * A stored "1" returns true and "0" returns false without consulting the OS grant. Only
         * for any other value is ACCESS_FINE_LOCATION checked. A grant is cached as "1", so later
         * calls skip the check; a denial is not cached.
         */
        fun locationPermissionsGranted(): Boolean {
            val locationEnabled = UserSettings.getString("settings.location-enabled")
            val grantStatus = ContextCompat.checkSelfPermission(AppDelegate.applicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)

            return if (locationEnabled == "1") true else if (locationEnabled == "0") false else {
                if (grantStatus == PackageManager.PERMISSION_GRANTED) {
                    UserSettings.setString("settings.location-enabled", "1")
                    true
                } else
                    false
            }
        }

        @SuppressLint("RestrictedApi")
        private fun createLocationRequest(context: Context, locationCallback: LocationCallback) {
            val locationRequest = LocationRequest()
            // Intervals are in milliseconds, and PRIORITY_HIGH_ACCURACY asks for the most precise
            // fixes available.
            locationRequest.interval = 1000
            locationRequest.fastestInterval = 2000
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

            // Updates are not requested here; they start only in the success listener of the
            // settings check.
            buildLocationSettingsRequest(context, locationRequest, locationCallback)
        }

        fun startLocationUpdates(context: Context) {
            // The gate is the app-level flag, which can read "1" after the OS grant is withdrawn;
            // the success listener re-checks the real permission.
            if (locationPermissionsGranted())
                createLocationRequest(context, getLocationCallBack())
        }

        fun stopLocationUpdates(context: Context) {
            // A non-Activity context fails the cast. If no callback exists yet, one is created
            // here and then removed without ever having been registered.
            getFusedLocationClient(context as Activity)!!.removeLocationUpdates(getLocationCallBack())
        }

        private fun getFusedLocationClient(context: Context): FusedLocationProviderClient? {
            if (fusedLocationClient == null) {
                return createFusedLocationClient(context)
            }
            return fusedLocationClient
        }

        private fun getLocationCallBack(): LocationCallback {
            if (locationCallBack == null) {
                return initLocationCallback()
            }
            return locationCallBack!!
        }

        private fun buildLocationSettingsRequest(context: Context, locationRequest: LocationRequest, locationCallback: LocationCallback) {
            val builder = LocationSettingsRequest.Builder()
            builder.addLocationRequest(locationRequest).setAlwaysShow(true)
            val client = LocationServices.getSettingsClient(context)
            val task = client.checkLocationSettings(builder.build())
            task
                .addOnSuccessListener(context as Activity) {
                    // The permission is checked again because locationPermissionsGranted can pass
                    // on a cached flag alone; updates are registered only if the OS grant is
                    // present.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
                        // Updates are delivered on the current thread's looper; success listeners
                        // run on the main thread, which has one.
                        getFusedLocationClient(context)!!
                            .requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper()!!)
                    }
                }.addOnFailureListener {
                    // Only resolvable failures show the settings dialog. Any other failure, or a
                    // failed intent send, is ignored and no updates start.
                    if (it is ResolvableApiException) {
                        try {
                            it.startResolutionForResult(context as Activity, REQUEST_CHECK_SETTINGS)
                        } catch (sendEx: IntentSender.SendIntentException) {
                        }
                    }
                }
        }

        private fun createFusedLocationClient(context: Context): FusedLocationProviderClient? {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            return fusedLocationClient
        }

        /**
         * Stores the new callback in locationCallBack before returning it, so later calls reuse
         * it.
         */
        private fun initLocationCallback(): LocationCallback {
            locationCallBack = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    super.onLocationResult(locationResult)

                    // Only the newest location in the result is used.
                    val gps = GeoCoordinate(locationResult.lastLocation!!.latitude, locationResult.lastLocation!!.longitude)

                    var address: String? = null
                    var locality: String? = null

                    // Address and locality are copied from the previous placemark; otherwise the
                    // new one would have none until reverse geocoding fills them in.
                    if (Global.currentLocation != null) {
                        address = Global.currentLocation!!.address
                        locality = Global.currentLocation!!.locality
                    }

                    val currentLocation = Placemark()
                    currentLocation.id = "userLocation"
                    currentLocation.name = l10n.text("[my_location]")
                    currentLocation.coordinate = gps
                    currentLocation.address = address
                    currentLocation.locality = locality

                    // The live placemark is replaced on every fix, including small moves that the
                    // check below filters out.
                    Global.currentLocation = currentLocation

                    // Example: a fix 6 away from lastCoordinate, as measured by Utils.distance,
                    // returns here, so nothing is saved, geocoded or posted. A fix 25 away
                    // continues.
                    val distance = Utils.distance(lastCoordinate, gps)
                    if (distance < 10) return

                    UserSettings.setObject("last-gps-location", gps)
                    lastCoordinate = gps

                    // The callback writes the result's name into address and its address into
                    // locality. The event below is posted once this call returns, whether or not
                    // the callback has run.
                    Geocoding.reverseGeocode(gps) { addr: Placemark? ->
                        if (addr != null) {
                            Global.currentLocation!!.address = addr.name
                            Global.currentLocation!!.locality = addr.address
                        }
                    }

                    EventBus.getDefault().post(MessageEvent("location-updated"))
                }
            }
            return locationCallBack!!
        }
    }
}

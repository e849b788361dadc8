/*
 * Builds a support email prefilled with diagnostic details and hands it to the device's mail app
 * through Anko's email helper. The two public entry points differ only in the leading text they
 * pass to send: generic passes an empty string, and stop passes the stop's id, name and
 * coordinates. send then appends app, device, locale, time zone, location and carrier sections.
 * The location section depends on Global.currentLocation, so it shows whatever placemark was last
 * stored there.
 */
package com.soldeza.totaltransit.static_

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.soldeza.totaltransit.models.StopPoint
import org.jetbrains.anko.email
import org.joda.time.DateTime
import java.util.Locale
import java.util.TimeZone

///
/// Collects feedback from the user.
///
class Feedback {

    ///
    /// Public methods.
    ///

    companion object {

        fun generic(ctx: Context) {

            Feedback.send("", ctx)
        }

        fun stop(ctx: Context, stop: StopPoint) {

            var body = "\nStop ID: " + stop.id +
                    "\nStop Name: " + stop.name

            // Locale.ENGLISH keeps a dot as the decimal separator with six places, e.g. 51.5074
            // becomes "51.507400". The trailing "\n" is needed because send appends "App name:"
            // directly after this text.
            body += "\nLocation: " + String.format(Locale.ENGLISH, "%.6f", stop.coordinate.latitude) + ", " +
                String.format(Locale.ENGLISH, "%.6f", stop.coordinate.longitude) + "\n"

            Feedback.send(body, ctx)
        }

        ///
        /// Private methods.
        ///

        private fun send(stopDetails: String, context: Context) {

            // The stop details in stopDetails come right after the leading blank lines and before "App
            // name".
            var body = "\n\n\n\n\n\n" + stopDetails +
                    "App name: " + AppSettings.appName +
                    "\nApp version: " + AppSettings.appVersion() +
                    "\n\nDEVICE\n------------------" +
                    "\nModel: " + AppSettings.getDeviceName() +
                    "\nOS Version: " + Build.VERSION.RELEASE +
                    "\n\nLOCALE\n------------------" +
                    "\nLanguage name: " + AppSettings.currentLocale() +
                    "\n\nTIME ZONE\n------------------" +
                    "\nTime Zone ID: " + TimeZone.getDefault().id +
                    "\nDevice Time: " + DateTime().toString("EEE, d MMM yyyy HH:mm:ss Z") +
                    "\n\nLOCATION SERVICES\n------------------"

            // Address and locality are written before the current location line.
            val currentLocation = Global.currentLocation
            val locationLine: String
            if (currentLocation == null) {

                locationLine = "\nCurrent location: Unknown"

            } else {

                locationLine = "\nCurrent location: " + "%.6f".format(currentLocation.coordinate.latitude) + ", " +
                    "%.6f".format(currentLocation.coordinate.longitude)

                // Address and locality are each added only when present, and neither appears when
                // no current location is known.
                if (currentLocation.address != null) {
                    body += "\nAddress: " + currentLocation.address
                }

                if (currentLocation.locality != null) {
                    body += "\nLocality: " + currentLocation.locality
                }
            }
            body += locationLine

            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            body += "\n\nTELEPHONY & CONNECTIVITY\n------------------" +
                    "\nProvider: " + tm.networkOperatorName
            // The subject wraps the app name in brackets, e.g. "[Name] - customer feedback".
            val subject = "[" + AppSettings.appName + "] - customer feedback"
            context.email(AppSettings.feedbackEmail, subject, body)
        }
    }
}

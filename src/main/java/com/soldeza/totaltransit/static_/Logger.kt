/*
 * Writes each message to Logcat under a fixed tag and also leaves it as a Bugsnag breadcrumb;
 * crashLog skips Logcat. A null message becomes the text "null".
 */
package com.soldeza.totaltransit.static_

import android.util.Log
import com.bugsnag.android.Bugsnag

class Logger {
    companion object {
        fun info(message: Any?) {
            Log.i("INFO", message.toString())
            Bugsnag.leaveBreadcrumb(message.toString())
        }

        fun error(message: Any?) {
            Log.e("WARN", message.toString())
            Bugsnag.leaveBreadcrumb(message.toString())
        }

        fun debug(message: Any?) {
            Log.d("DEBUG", message.toString())
            Bugsnag.leaveBreadcrumb(message.toString())
        }

        fun crashLog(message: String) {
            Bugsnag.leaveBreadcrumb(message)
        }
    }
}

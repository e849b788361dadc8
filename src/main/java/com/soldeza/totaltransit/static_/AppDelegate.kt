/*
 * Tracks the application singleton and how many screens are running, so that location and
 * local-information updates run only while at least one activity is registered. Activities call
 * addActivity and removeActivity in pairs, and both work on the runningActivities counter and
 * lastBootedTime of the instance that the constructor stores in the companion. When an activity
 * registers more than an hour after the last boot, restart relaunches MainScreen in a fresh task.
 * onCreate sets up fonts, preferences, time zones and error reporting, partly on background
 * threads.
 */
package com.soldeza.totaltransit.static_

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.bugsnag.android.Bugsnag
import com.pixplicity.easyprefs.library.Prefs
import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.screens.MainScreen
import io.github.inflationx.viewpump.ViewPump
import net.danlew.android.joda.JodaTimeAndroid
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import java.util.TimeZone
import java.util.Timer
import kotlin.concurrent.thread

class AppDelegate : Application() {
    private var lastBootedTime: DateTime = DateTime()
    private var heartbeatTimer: Timer? = null
    var runningActivities: Int = 0

    init {
        // This is set during construction, before onCreate, so the companion functions can
        // dereference instance with !!. Calling them before the Application exists throws.
        instance = this
    }

    companion object {
        var instance: AppDelegate? = null

        fun applicationContext(): Context {
            return instance!!.applicationContext
        }

        fun addActivity(activity: Activity) {
            // When lastBootedTime compares below DateTime().minusMinutes(60), MainScreen is relaunched instead,
            // and this activity is not counted in runningActivities.
            if (instance!!.lastBootedTime < DateTime().minusMinutes(60)) {
                restart()
                return
            }

            instance!!.runningActivities++
            LocationHelper.startLocationUpdates(activity)
            LocalInformationHelper.start()
        }

        fun removeActivity(activity: Activity) {
            instance!!.runningActivities--

            Utils.setTimeout({
                if (instance!!.runningActivities <= 0) {
                    LocationHelper.stopLocationUpdates(activity)
                    LocalInformationHelper.stop()
                }
            }, 1000)
        }

        fun restart() {
            // The boot time is reset first so that the relaunched MainScreen's addActivity passes
            // the 60-minute check instead of restarting again.
            instance!!.lastBootedTime = DateTime()

            val intent = Intent(applicationContext(), MainScreen::class.java)
            // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
            // drops the existing back stack.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            applicationContext().startActivity(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The font interceptor is installed synchronously, so it is in place before any layout is
        // inflated.
        ViewPump.init(ViewPump.builder().addInterceptor(CalligraphyInterceptor(
            CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Inter-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()))
            .build())

        thread {

            Prefs.Builder().setContext(this)
                .setMode(0)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

            // These run after Prefs is built on the same thread, so Prefs is configured by the
            // time they start.
            LaunchSettingsHelper.start()
            LocationHelper.firstRun()

            JodaTimeAndroid.init(this)
            // Makes Joda's default zone match the device's java.util default zone.
            DateTimeZone.setDefault(DateTimeZone.forID(TimeZone.getDefault().id))
        }

        thread {
            Bugsnag.start(this)
        }

        // This is deferred by 3000 ms. getDeviceName fills in the stored device name here, and its
        // return value is discarded.
        Utils.setTimeout({
            AppSettings.getDeviceName()
            Rating.initialise()
        }, 1000 * 3)
    }
}

/*
 * Base class for the app's screens. It wraps the context with ViewPump, locks the screen to
 * portrait, and registers the activity with AppDelegate only while it is in the foreground. It
 * also provides navigation helpers: displayDepartureBoard chooses a departure board screen by the
 * stop's transit mode and passes the stop to displayScreen, which puts the payload in the intent's
 * "payload" extra.
 */
package com.soldeza.totaltransit.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.screens.BusDepartureBoardScreen
import com.soldeza.totaltransit.screens.MetroDepartureBoardScreen
import com.soldeza.totaltransit.screens.TrainDepartureBoardScreen
import com.soldeza.totaltransit.static_.AppDelegate
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import com.google.gson.Gson

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Wraps the base context through ViewPumpContextWrapper before any resources are read, so this
     * activity's resources and strings use that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lock orientation to portrait
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause, so AppDelegate holds only activities between
        // onResume and onPause.
        AppDelegate.addActivity(this)
    }

    override fun onPause() {
        super.onPause()
        AppDelegate.removeActivity(this)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * A String payload is passed as-is and any other object is serialized to JSON with Gson, so
     * the target screen must read the "payload" string extra and parse it when it expects an
     * object. A null payload adds no extra.
     */
    fun displayScreen(activityType: Class<out Activity>, payload: Any? = null) {
        val intent = Intent(this, activityType)

        if (payload != null) {
            if (payload is String) {
                intent.putExtra("payload", payload)
            } else {
                intent.putExtra("payload", Gson().toJson(payload))
            }
        }

        startActivity(intent)
    }

    fun displayDepartureBoard(stop: StopPoint) {
        // Subway, streetcar, tram and funicular use the metro board, coach uses the bus board and
        // train uses the train board. Any other value falls through to the bus board.
        when(stop.transitMode) {
            "subway" -> displayScreen(MetroDepartureBoardScreen::class.java, stop)
            "streetcar" -> displayScreen(MetroDepartureBoardScreen::class.java, stop)
            "bus" -> displayScreen(BusDepartureBoardScreen::class.java, stop)
            "tram" -> displayScreen(MetroDepartureBoardScreen::class.java, stop)
            "funicular" -> displayScreen(MetroDepartureBoardScreen::class.java, stop)
            "coach" -> displayScreen(BusDepartureBoardScreen::class.java, stop)
            "train" -> displayScreen(TrainDepartureBoardScreen::class.java, stop)
            else -> displayScreen(BusDepartureBoardScreen::class.java, stop)
        }
    }
}

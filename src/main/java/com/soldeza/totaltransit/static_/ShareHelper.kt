package com.soldeza.totaltransit.static_

import android.app.Activity
import android.content.Intent

import com.google.gson.Gson
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.Trip
import com.soldeza.totaltransit.screens.TripItineraryScreen
import kotlin.concurrent.thread

class ShareHelper {
    companion object {
        fun displayTrip(tripID: String) {

            // The shared trip is fetched by its id and opened in its itinerary. A failed request
            // or an unreadable reply opens nothing.
            thread {
                val result = HttpRequest.get(AppSettings.requestUrl() + "share", mapOf("id" to tripID)) ?: return@thread
                val trip = try {
                    Gson().fromJson(result, APIResponse.Share::class.java).trip
                } catch (e: Exception) {
                    return@thread
                }

                val intent = Intent(AppDelegate.applicationContext(), TripItineraryScreen::class.java)
                intent.putExtra("payload", Gson().toJson(trip))
                // NEW_TASK is required when starting an activity from the application context.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                AppDelegate.applicationContext().startActivity(intent)
            }
        }

        fun getTripURL(trip: Trip, callback: (String) ->  Unit) {

            // The trip is posted to the backend, which answers with the URL it is shared under.
            // The callback runs on the request's thread, and only on success.
            thread {
                val result = HttpRequest.post(AppSettings.requestUrl() + "share", mapOf("trip" to Gson().toJson(trip))) ?: return@thread
                val url = try {
                    Gson().fromJson(result, APIResponse.Share::class.java).url
                } catch (e: Exception) {
                    return@thread
                }

                callback(url)
            }
        }

        fun shareTrip(activity: Activity, trip: Trip) {

            getTripURL(trip) { url ->
                activity.runOnUiThread {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, url)
                    activity.startActivity(Intent.createChooser(intent, null))
                }
            }
        }
    }
}

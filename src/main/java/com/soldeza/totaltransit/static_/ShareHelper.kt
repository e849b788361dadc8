package com.soldeza.totaltransit.static_

import android.app.Activity

import com.soldeza.totaltransit.models.Trip

class ShareHelper {
    companion object {
        fun displayTrip(tripID: String) {

        }

        fun getTripURL(trip: Trip, callback: (String) ->  Unit) {

        }

        fun shareTrip(activity: Activity, trip: Trip) {

        }
    }
}

/*
 * Requests the timetable of one stop on a given date from the stopTimetable endpoint and passes
 * the parsed sections to success. A null body, a parse exception or an empty section list each
 * call failure, so success never receives an empty list.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.Gson
import com.soldeza.totaltransit.models.APIResponse
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.models.TimetableSection
import java.util.Date

class TimetableAction(private val stop: StopPoint, private val date: Date, private val failure: () -> Unit, private val success: (List<TimetableSection>) -> Unit): () -> Unit {
    override fun invoke() {
        val requestUrl = AppSettings.requestUrl() + "stopTimetable"
        // The date goes out as Date.toString text, which is written in the device's default time
        // zone.
        val params = mapOf(
            "stop_id" to stop.id,
            "date" to date.toString()
        )

        val body = HttpRequest.get(requestUrl, params)
        if (body == null) {
            failure()
            return
        }

        try {
            val api = Gson().fromJson(body, APIResponse.Timetable::class.java)
            if (api.sections.isEmpty()) {
                failure()
                return
            }

            success(api.sections)
        }
        catch (_: Exception) {
            failure()
        }
    }
}

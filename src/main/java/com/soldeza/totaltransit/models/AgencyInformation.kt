/*
 * Holds an agency's identity, contact details and links, and turns its optional colour strings
 * into colour ints for display.
 */
package com.soldeza.totaltransit.models

import com.soldeza.totaltransit.ui.UIUtils

class AgencyInformation {
    var color: String? = null
    var contactPhone: String? = null
    var emergencyPhone: String? = null
    lateinit var id: String
    lateinit var name: String
    var textColor: String? = null

    var contactPhoneOperatingTimes: String? = null
    var faresURL: String? = null
    var lostFoundURL: String? = null
    var twitterID: String? = null



    /**
     * Hands the nullable color and a fallback string to UIUtils.parseColor; uiTextColor falls back
     * to white instead.
     */
    fun uiColor(): Int {
        return UIUtils.parseColor(color, "#EF9A9A")
    }

    fun uiTextColor(): Int {
        return UIUtils.parseColor(textColor, "#FFFFFF")
    }
}

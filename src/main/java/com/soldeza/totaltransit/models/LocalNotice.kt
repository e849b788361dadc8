/*
 * Holds a notice's text, link and colour strings, and turns the colours into Android colour ints
 * through UIUtils.parseColor.
 */
package com.soldeza.totaltransit.models

import com.soldeza.totaltransit.ui.UIUtils

class LocalNotice {
    lateinit var id:String
    lateinit var title:String
    var bodyText:String? = null
    var textColor:String? = null
    var color:String? = null
    var url:String? = null

    fun uiColor():Int {
        return UIUtils.parseColor(color);
    }

    /**
     * Passes white as the fallback, while uiColor uses the single-argument call.
     */
    fun uiTextColor():Int {
        return UIUtils.parseColor(textColor, "#FFFFFF");
    }
}

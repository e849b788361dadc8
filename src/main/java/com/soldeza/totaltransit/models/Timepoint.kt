/*
 * Holds one time in several forms and formats displayTime with an optional prefix and suffix. The
 * result is either a plain string or a Spannable in which the prefix and suffix are shrunk.
 */
package com.soldeza.totaltransit.models

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import java.util.Date

class Timepoint {
    lateinit var isoTime: Date
    var unixTime: Int = 0
    var timezone: String = ""
    var displayTime: String = ""
    var minutes: Int = 0
    var seconds: Int = 0
    var prefix: String? = null
    var suffix: String? = null

    fun formatted(): String {
        var string = this.displayTime
        // Parts are joined with spaces: prefix "in", displayTime "5" and suffix "min" give "in 5
        // min".
        this.prefix?.let { string = "$it $string" }
        this.suffix?.let { string = "$string $it" }
        return string
    }

    fun formattedWithScale(scale: Float = 0.5f): Spannable {
        val builder = SpannableStringBuilder()

        // Unlike formatted(), no spaces are added, so the same parts give "in5min", with only "in"
        // and "min" scaled to half size by default.
        this.prefix?.let {
            val start = builder.length
            builder.append(it)
            builder.setSpan(RelativeSizeSpan(scale), start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        builder.append(this.displayTime)

        this.suffix?.let {
            val start = builder.length
            builder.append(it)
            builder.setSpan(RelativeSizeSpan(scale), start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        return builder
    }
}

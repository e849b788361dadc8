/*
 * Turns string keys, transit modes, distances, dates, durations and elapsed times into display
 * strings built from the app's Android string resources. Every helper ends in text, which turns a
 * bracketed or dotted key into a resource name, looks it up and fills in up to three {n}
 * placeholders. Dates.format chooses a Joda-Time pattern set by matching
 * AppSettings.currentLocale() against the locales table, while distance switches units on
 * Global.userLocale(). The clock is read anew on each call, and the only stored state is that
 * read-only table.
 */
package com.soldeza.totaltransit.static_

import org.joda.time.DateTime
import org.joda.time.Interval
import org.joda.time.ReadableInterval
import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round

class l10n {

    companion object {

        /**
         * Example: "[yesterday_at_x]" becomes resource "yesterday_at_x" and "distance.metres"
         * becomes "distance_metres", both looked up in the package named by AppSettings.appID().
         */
        fun text(
            key: String,
            arg1: String? = null,
            arg2: String? = null,
            arg3: String? = null
        ): String {
            // resource names can't contain brackets or dots, so the key is turned into a resource name first
            val rebuiltKey = key.replace("[", "").replace("]", "").replace(".", "_")
            val identifier = AppDelegate
                .applicationContext().resources.getIdentifier(rebuiltKey, "string", AppSettings.appID())
            // getIdentifier returns 0 when no such string exists, so a missing resource shows the
            // raw key, brackets and dots included.
            if (identifier == 0) {
                return key
            }

            var text = AppDelegate.applicationContext().resources.getString(identifier)

            // replace swaps every occurrence of the placeholder, and a null argument leaves its
            // placeholder in the text.
            if (arg1 != null) {
                text = text.replace("{1}", arg1)
            }
            if (arg2 != null) {
                text = text.replace("{2}", arg2)
            }
            if (arg3 != null) {
                text = text.replace("{3}", arg3)
            }

            return text
        }


        /**
         * All sixteen names are fetched on each call whatever the mode. An unlisted mode keeps the
         * generic name, which has no title-case variant, so titleCase does not change it.
         */
        fun vehicleName(transit_mode: String, titleCase: Boolean = false): String {
            var generic = text("[vehicle_generic]")
            var train = text("[train]")
            var bus = text("[bus]")
            var coach = text("[coach]")
            var gondola = text("[gondola]")
            var streetcar = text("[streetcar]")
            var tram = text("[tram]")
            var ferry = text("[ferry]")

            if (titleCase) {
                train = text("[train_titlecase]")
                bus = text("[bus_titlecase]")
                coach = text("[coach_titlecase]")
                gondola = text("[gondola_titlecase]")
                streetcar = text("[streetcar_titlecase]")
                tram = text("[tram_titlecase]")
                ferry = text("[ferry_titlecase]")
            }

            // subway and funicular use the train name
            if (transit_mode == "bus") {generic = bus}
            // The modes are distinct strings, so at most one of these checks replaces generic.
            if (transit_mode == "train") {generic = train}
            if (transit_mode == "subway") {generic = train}
            if (transit_mode == "tram") {generic = tram}
            if (transit_mode == "streetcar") {generic = streetcar}
            if (transit_mode == "gondola") {generic = gondola}
            if (transit_mode == "funicular") {generic = train}
            if (transit_mode == "coach") {generic = coach}
            if (transit_mode == "ferry") {generic = ferry}

            return generic
        }


        /**
         * The 900 m threshold applies in both unit systems. Examples: 1234 m gives kilometres
         * "1.2", and 1500 m in a US locale gives 1500 × 0.000621371 ≈ 0.93, shown as miles "0.9".
         * String.format uses the device's default locale, so the decimal separator follows it.
         */
        fun distance(metres: Double): String {
            var distance = l10n.text("distance.metres", ceil(metres).toString())
            if (metres > 900) {
                distance = l10n.text("distance.kilometres", String.format("%.1f", metres / 1000))
            }
            // The unit choice reads Global.userLocale(), which is a different source from the
            // AppSettings.currentLocale() used for date patterns.
            if (Global.userLocale() == "en_US" || Global.userLocale() == "es_US") {
                // US locales use yards and miles
                distance = l10n.text("distance.yards", ceil(metres * 1.09361).toString())
                // At 900 m or less the value stays in yards, for example 900 m × 1.09361 ≈ 984.2,
                // rounded up to 985.
                if (metres > 900) {
                    distance = l10n.text("distance.miles", String.format("%.1f", metres * 0.000621371))
                }
            }
            return distance
        }
    }

    class Dates {

        /**
         * Holds three Joda-Time patterns for one locale: date and time together, date only, and
         * time only. Quoted text such as '年' is printed literally.
         */
        data class Locale(
            val dateTimeFormat: String,
            val dateFormat: String,
            val timeFormat: String
        )

        companion object {

            /**
             * Keys are either a bare language or a language plus region, and format matches them
             * as prefixes of the current locale.
             */
            val locales = mapOf(
                "en_US" to Locale("EEE MMM d - h:mm a", "EEE MMM d", "h:mm a"),
                "en_CA" to Locale("EEE MMM d - h:mm a", "EEE MMM d", "h:mm a"),
                "en_GB" to Locale("EEE d MMM - HH:mm", "EEE d MMM", "HH:mm"),
                "en_AU" to Locale("EEE d MMM - h:mm a", "EEE d MMM", "h:mm a"),
                "en_NZ" to Locale("EEE d MMM - h:mm a", "EEE d MMM", "h:mm a"),
                "fr" to Locale("EEE d MMM - HH:mm", "EEE d MMM", "HH:mm"),
                "es" to Locale("EEE d MMM - H:mm", "EEE d MMM", "H:mm"),
                "de" to Locale("EEE d MMM - HH:mm", "EEE d MMM", "HH:mm"),
                "it" to Locale("EEE d MMM - HH:mm", "EEE d MMM", "HH:mm"),
                "nr" to Locale("EEE d MMM - HH:mm", "EEE d MMM", "HH:mm"),
                "ru" to Locale("EEE d MMM - HH:mm", "EEE d MMM", "HH:mm"),
                "ja" to Locale("EEE MMM d - H:mm", "EEE MMM d", "H:mm"),
                "ko" to Locale("EEE d MMM - h:mm a", "EEE d MMM", "h:mm a"),
                "zh_Hant" to Locale("yy'年'MM'月'dd'日' - HH:mm", "yyyy'年'MM'月'dd'日'", "HH:mm"),
                "zh_Hans" to Locale("yy'年'MM'月'dd'日' - HH:mm", "yyyy'年'MM'月'dd'日'", "HH:mm")
            )

            /**
             * An unrecognised type falls through to the full date-time pattern.
             */
            fun format(date: Date, type: String = "datetime"): String {
                val dateTime = DateTime(date)
                val day = dateTime.toLocalDate()
                val yesterday = DateTime().toLocalDate().minusDays(1)
                val todayDate = DateTime().toLocalDate()
                val tomorrow = DateTime().toLocalDate().plusDays(1)
                // "Now" means within three minutes either side of the moment of the call.
                val now: ReadableInterval = Interval(DateTime().minusMinutes(3), DateTime().plusMinutes(3))

                val currentLocale = AppSettings.currentLocale()

                var currentLocaleFound = "en_US"
                // mapOf keeps insertion order, so the last key that prefixes the locale wins. For
                // example, "fr_CA" matches "fr", but "en_IE" matches no key and stays "en_US".
                for (locale in locales.keys) {
                    if (currentLocale.startsWith(locale)) {
                        currentLocaleFound = locale
                    }
                }

                // assume American if it's not in the locale list
                val key = if (locales.containsKey(currentLocale)) {currentLocale} else {currentLocaleFound}
                // The key is an exact key, a matched key or "en_US", so the lookup finds an entry.
                val locale = locales[key]!!

                // The checks run in order and each match overwrites the previous one, so a time
                // within three minutes of now reads "now" even though it is also today.
                if (type == "datetime-friendly") {
                    var mostFriendly = dateTime.toString(locale.dateTimeFormat)
                    if (day == yesterday) {
                        mostFriendly = text("[yesterday_at_x]", dateTime.toString(locale.timeFormat))
                    }

                    if (day == todayDate) {
                        mostFriendly = text("[today_at_x]", dateTime.toString(locale.timeFormat))
                    }

                    if (day == tomorrow) {
                        mostFriendly = text("[tomorrow_at_x]", dateTime.toString(locale.timeFormat))
                    }

                    if (now.contains(dateTime)) {
                        mostFriendly = text("[now]")
                    }

                    return mostFriendly
                } else if (type == "datetime") {
                    return dateTime.toString(locale.dateTimeFormat)
                } else if (type == "date") {
                    return dateTime.toString(locale.dateFormat)
                } else if (type == "date-friendly") {
                    // Unlike datetime-friendly, the date-only form has no "now" case.
                    var mostFriendly = dateTime.toString(locale.dateFormat)
                    if (day == yesterday) {
                        mostFriendly = text("[yesterday]")
                    }

                    if (day == todayDate) {
                        mostFriendly = text("[today]")
                    }

                    if (day == tomorrow) {
                        mostFriendly = text("[tomorrow]")
                    }
                    return mostFriendly
                } else if (type == "time") {
                    return dateTime.toString(locale.timeFormat)
                }

                return dateTime.toString(locale.dateTimeFormat)
            }

            /**
             * Values under 60 come back as a bare number with no resource text. For example, 125
             * gives hours "2" and minutes "5" as {1} and {2}, and minutes are not zero-padded.
             */
            fun duration(duration: Int): String {
                if (duration < 60) {
                    return duration.toString()
                } else {
                    val hours = floor(duration.toDouble() / 60).toInt().toString()
                    val minutes = (duration % 60).toString()
                    return text("[hm_time_format]", hours, minutes)
                }
            }

            fun relativeTime(date: Date): String {
                // Elapsed seconds round up, and a date in the future gives zero or less, which
                // lands in the first branch.
                val secondsSinceAgo = ceil((Date().time - date.time) / 1000.toDouble())
                if (secondsSinceAgo <= 1) {
                    return text("relativeTime.oneSecondAgo")
                } else if (secondsSinceAgo < 60) {
                    return text("relativeTime.secondsAgo", "%.0f".format(secondsSinceAgo))
                } else if (secondsSinceAgo < 45 * 60) {
                    // Example: 130 s gives ceil(2.17) = "3".
                    return text("relativeTime.minutesAgo", "%.0f".format(ceil(secondsSinceAgo / 60)))
                } else if (secondsSinceAgo < 90 * 60) {
                    return text("relativeTime.oneHourAgo")
                } else if (secondsSinceAgo < 24 * 60 * 60) {
                    return text("relativeTime.hoursAgo", "%.0f".format(ceil(secondsSinceAgo / (60 * 60))))
                } else if (secondsSinceAgo < 24 * 60 * 60 * 2) {
                    return text("relativeTime.yesterday")
                } else if (secondsSinceAgo < 24 * 60 * 60 * 7) {
                    return text("relativeTime.daysAgo", "%.0f".format(ceil(secondsSinceAgo / (24 * 60 * 60))))
                } else if (secondsSinceAgo < 24 * 60 * 60 * 14) {
                    return text("relativeTime.oneWeekAgo")
                } else if (secondsSinceAgo < 24 * 60 * 60 * 21) {
                    return text("relativeTime.weeksAgo", "2")
                } else if (secondsSinceAgo < 24 * 60 * 60 * 28) {
                    return text("relativeTime.weeksAgo", "3")
                } else if (secondsSinceAgo < 24 * 60 * 60 * 30) {
                    return text("relativeTime.daysAgo", "%.0f".format(ceil(secondsSinceAgo / (24 * 60 * 60))))
                } else if (secondsSinceAgo < 24 * 60 * 60 * 30 * 12) {
                    return if (ceil(secondsSinceAgo / (24 * 60 * 60 * 30)) <= 1) {
                        text("relativeTime.oneMonthAgo")
                    } else {
                        text("relativeTime.monthsAgo", "%.0f".format(ceil(secondsSinceAgo / (24 * 60 * 60 * 30))))
                    }
                } else {
                    // Years use round, not ceil, so anything up to about 547 days (1.499 years)
                    // still reads as one year.
                    return if (round(secondsSinceAgo / (24 * 60 * 60 * 365)) <= 1) {
                        text("relativeTime.oneYearAgo")
                    } else {
                        text("relativeTime.yearsAgo", "%.0f".format(round(secondsSinceAgo / (24 * 60 * 60 * 365))))
                    }
                }
            }


        }
    }
}

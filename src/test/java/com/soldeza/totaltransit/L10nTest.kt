/*
 * Tests l10n's text lookup, vehicle names and distances, and the Dates helpers, with expected
 * strings in English. Date formats run under Locale.UK through inLocale, which swaps the JVM
 * default locale and always restores it. The relative-time and friendly-date checks are built from
 * the current clock, so each expectation is derived from that moment rather than fixed.
 */
package com.soldeza.totaltransit

import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.static_.l10n.Dates
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Date
import java.util.Locale

/** Job 19: l10n texts with arguments, vehicle names, distances, and Dates' formats, durations and relative times. */
@RunWith(AppTestRunner::class)
class L10nTest {
    @Before
    fun ready() = TestSupport.appReady()

    /**
     * The saved locale is restored in finally, even when an assertion inside the block fails.
     */
    private fun <T> inLocale(locale: Locale, block: () -> T): T {
        val saved = Locale.getDefault()
        Locale.setDefault(locale)
        try {
            return block()
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun textsVehicleNamesAndDistances() {
        assertEquals("A to B", l10n.text("[place_to_place]", "A", "B"))
        // A missing argument leaves its "{2}" placeholder; an unknown key comes back unchanged.
        assertEquals("A to {2}", l10n.text("[place_to_place]", "A"))
        assertEquals("[no.such.key]", l10n.text("[no.such.key]", "A"))

        // Subway and funicular both read "train", true capitalises the name, and an unknown mode
        // falls back to "vehicle".
        assertEquals(listOf("train", "train", "Bus", "vehicle", "vehicle"), listOf(
            l10n.vehicleName("subway"), l10n.vehicleName("funicular"), l10n.vehicleName("bus", true),
            l10n.vehicleName("hovercraft"), l10n.vehicleName("hovercraft", true)))

        // 12.3 m shows as "13.0 m", so metres are rounded up to whole metres, while 1500 m shows
        // as "1.5 km".
        assertEquals(listOf("13.0 m", "900.0 m", "1.5 km"), listOf(12.3, 900.0, 1500.0).map { l10n.distance(it) })
    }

    @Test
    fun datesInEachFormatAndFriendlyForm() {
        // Friday 5 March 2021, 14:07, in the default zone.
        val date = DateTime(2021, 3, 5, 14, 7).toDate()
        inLocale(Locale.UK) {
            // An unknown format such as "other" is formatted as datetime; a friendly format for a
            // day far from today gives the plain date.
            assertEquals(listOf("Fri 5 Mar - 14:07", "Fri 5 Mar", "Fri 5 Mar", "14:07", "Fri 5 Mar - 14:07", "Fri 5 Mar - 14:07"),
                listOf("datetime", "date", "date-friendly", "time", "datetime-friendly", "other").map { Dates.format(date, it) })
            assertEquals("Fri 5 Mar - 14:07", Dates.format(date))

            val midnight = DateTime().withTimeAtStartOfDay()
            // 23:00 in the morning and 00:01 in the afternoon are both today and always at least
            // eleven hours from now, so neither reads "Now".
            val today = if (DateTime().hourOfDay < 12) midnight.withHourOfDay(23) else midnight.withMinuteOfHour(1)
            val days = listOf(DateTime(), today, midnight.minusDays(1).withHourOfDay(12), midnight.plusDays(1).withHourOfDay(12),
                midnight.minusDays(10).withHourOfDay(9))
            assertEquals(listOf("Now", "Today at ${today.toString("HH:mm")}", "Yesterday at 12:00", "Tomorrow at 12:00",
                midnight.minusDays(10).toString("EEE d MMM") + " - 09:00"), days.map { Dates.format(it.toDate(), "datetime-friendly") })
            assertEquals(listOf("Today", "Today", "Yesterday", "Tomorrow", midnight.minusDays(10).toString("EEE d MMM")),
                days.map { Dates.format(it.toDate(), "date-friendly") })
        }
        assertEquals("2:07 PM", inLocale(Locale.US) { Dates.format(date, "time") })
        assertEquals("14:07", inLocale(Locale.CANADA_FRENCH) { Dates.format(date, "time") })
        // Only the start of the Swedish time is checked.
        assertTrue(inLocale(Locale("sv", "SE")) { Dates.format(date, "time") }.startsWith("2:07"))
    }

    @Test
    fun durationsAndRelativeTimes() {
        // Under an hour gives the bare minutes, "45"; 125 minutes gives "2h 5m".
        assertEquals(listOf("45", "1h 0m", "2h 5m"), listOf(45, 60, 125).map { Dates.duration(it) })

        // Keys are seconds before now, placed on each side of a band's edge: 44 minutes vs 46, 89
        // vs 91, and 29 days vs 30.
        val bands = linkedMapOf(-10 to "a second ago", 30 to "30 seconds ago", 44 * 60 to "44 minutes ago",
            46 * 60 to "an hour ago", 89 * 60 to "an hour ago", 91 * 60 to "2 hours ago", 30 * 3600 to "yesterday",
            3 * 86400 to "3 days ago", 10 * 86400 to "a week ago", 15 * 86400 to "2 weeks ago", 22 * 86400 to "3 weeks ago",
            29 * 86400 to "29 days ago", 30 * 86400 to "a month ago", 45 * 86400 to "2 months ago",
            400 * 86400 to "a year ago", 800 * 86400 to "2 years ago")
        val now = System.currentTimeMillis()
        // Adding 500 ms leaves half a second for relativeTime to read its own clock before a date
        // would cross into the next band.
        assertEquals(bands.values.toList(), bands.keys.map { Dates.relativeTime(Date(now - it * 1000L + 500)) })
    }
}

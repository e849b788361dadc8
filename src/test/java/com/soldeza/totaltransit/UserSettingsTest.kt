/*
 * Checks UserSettings against the Prefs store beneath it. Keys are written under the
 * "UserSettings_v5:" prefix, each getter reads by its own type rules, and objects and lists
 * round-trip through JSON. eraseAll clears the whole store. The JVM's default zone is set to
 * Asia/Tokyo while the test runs and restored in finally, so later tests keep the zone they had.
 */
package com.soldeza.totaltransit

import com.pixplicity.easyprefs.library.Prefs
import com.soldeza.totaltransit.models.Timepoint
import com.soldeza.totaltransit.static_.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Date
import java.util.TimeZone

/** Job 17: UserSettings, the store under every other store: its key group and its reading rules. */
@RunWith(AppTestRunner::class)
class UserSettingsTest {
    @Test
    fun keepsValuesUnderItsGroupWithItsOwnReadingRules() {
        TestSupport.appReady()
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            UserSettings.setString("k", "v")
            // The raw Prefs key shows the group prefix: "k" is stored as "UserSettings_v5:k".
            assertEquals("v", Prefs.getString("UserSettings_v5:k", null))
            assertTrue(UserSettings.exists("k"))
            UserSettings.delete("k")
            // delete removes the prefixed Prefs entry too, not only what UserSettings reports.
            assertFalse(UserSettings.exists("k") || Prefs.contains("UserSettings_v5:k"))

            UserSettings.setBool("b", true)
            val stored = UserSettings.getBool("b")
            UserSettings.setString("b", "true")
            // getBool reads only a stored boolean: the string "true" under the same key reads as
            // false, and so does a missing key.
            assertEquals(listOf(true, false, false), listOf(stored, UserSettings.getBool("b"), UserSettings.getBool("none")))
            UserSettings.setInt("i", 7)
            // Ints are stored as plain Prefs ints under the prefixed key; a missing key reads as
            // 0.
            assertEquals(listOf(7, 7, 0), listOf(Prefs.getInt("UserSettings_v5:i", 0), UserSettings.getInt("i"), UserSettings.getInt("none")))

            // The time has a non-zero millisecond part, so the equality checks below fail if the
            // JSON round trip drops milliseconds.
            val point = Timepoint().apply { isoTime = Date(1614953227123); displayTime = "14:07" }
            UserSettings.setObject("o", point)
            UserSettings.setObject("l", listOf(point, point))
            val read = UserSettings.getObject("o", Timepoint::class.java)!!
            assertEquals(listOf(point.isoTime, "14:07"), listOf(read.isoTime, read.displayTime))
            assertEquals(listOf(point.isoTime, point.isoTime), UserSettings.getList("l", Timepoint::class.java).map { it.isoTime })
            assertNull(UserSettings.getObject("none", Timepoint::class.java))
            UserSettings.setString("e", "[]")
            // A stored empty JSON array and a missing key both give an empty list rather than
            // null.
            assertEquals(listOf(0, 0), listOf("e", "none").map { UserSettings.getList(it, Timepoint::class.java).size })

            Prefs.putString("outside", "x")
            // eraseAll clears the whole Prefs store, even a key written outside the group such as
            // "outside".
            UserSettings.eraseAll()
            assertFalse(Prefs.contains("outside") || UserSettings.exists("i"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}

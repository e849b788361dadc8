/*
 * Checks two screens reached from a departure board built by BoardSupport: the timetable opened
 * from the board's menu, and the service-alerts list opened from the board's alert row. Each test
 * builds the board and acts on it. It then follows the intent the app started into the next screen
 * and runs the main looper until that screen's list has filled. The second test also drives the
 * alert row and a ServiceAlertBubbleView directly through refresh. It checks that a later, plainer
 * alert undoes what a severe one set, and how the row shows several alerts or none.
 */
package com.soldeza.totaltransit

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.soldeza.totaltransit.models.ServiceAlert
import com.soldeza.totaltransit.screens.ServiceAlertsScreen
import com.soldeza.totaltransit.screens.TimetableScreen
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.views.ServiceAlertBubbleView
import com.soldeza.totaltransit.views.ServiceAlertTableRowView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 11, TimetableScreen and ServiceAlertsScreen, opened from a departure board's menu and alert row. */
@RunWith(AppTestRunner::class)
class TimetableAndAlertsTest {
    @Test
    fun boardMenuOpensTheStopsTimetableForToday() {
        val board = BoardSupport.board(BoardSupport.stop("london bridge", "rail-london-bridge"))
        shadowOf(board).clickMenuItem(R.id.menuaction_timetable)
        // The cast throws, failing the test, if the menu action opened any screen other than the
        // timetable.
        val timetable = BoardSupport.follow() as TimetableScreen
        assertEquals("London Bridge", timetable.supportActionBar!!.title)
        // The date button must show the screen's own date in the "date-friendly" format, so the
        // check holds on whatever day the test runs.
        assertEquals(l10n.Dates.format(timetable.date, "date-friendly"), timetable.findViewById<Button>(R.id.btnDate).text.toString())
        val sections = timetable.findViewById<LinearLayout>(R.id.vwSections)
        // The sections fill after the screen is set up, so the test waits until at least one child
        // exists before reading them.
        TestSupport.waitFor("the timetable") { sections.childCount > 0 }
        // Only header rows carry lblHeaderTitle; for every other row findViewById gives null, and
        // mapNotNull drops it.
        val headers = (0 until sections.childCount).mapNotNull { sections.getChildAt(it).findViewById<TextView>(R.id.lblHeaderTitle)?.text?.toString() }
        // Sorted, so the order in which the two directions appear does not matter.
        assertEquals(listOf("Southeastern to Greenwich", "Southeastern to London Charing Cross"), headers.sorted())
        val times = (0 until sections.childCount).mapNotNull { sections.getChildAt(it).findViewById<TextView>(R.id.lblTime)?.text?.toString() }
        // Every child other than the two headers must be a time row: with two headers, the number
        // of lblTime views is the child count minus two.
        assertEquals(sections.childCount - 2, times.size)
        // Each time must be a 24-hour HH:mm string such as "09:30".
        assertTrue(times.all { it.matches(Regex("\\d\\d:\\d\\d")) })
    }

    @Test
    fun alertRowOpensTheServiceAlertsNearby() {
        val board = BoardSupport.board(BoardSupport.stop("waterloo", "tube-waterloo"))
        BoardSupport.rows(board)
        val row = board.findViewById<ServiceAlertTableRowView>(R.id.serviceAlertView)
        assertEquals(View.VISIBLE, row.visibility)
        val title = row.findViewById<TextView>(R.id.titleLabel).text.toString()
        // With one alert the row shows that alert's own title; single() also fails the test if the
        // row holds no alert or several.
        assertEquals(row.alerts.single().title, title)
        row.findViewById<View>(R.id.button).performClick()
        val intent = TestSupport.nextStarted()!!
        // The alerts screen is asked for by the board's stop ID, carried in the "stopID" extra.
        assertEquals("tube-waterloo", intent.getStringExtra("stopID"))

        val screen = BoardSupport.follow(intent) as ServiceAlertsScreen
        val list = screen.findViewById<LinearLayout>(R.id.vwAlerts)
        TestSupport.waitFor("the alerts") { list.childCount > 0 }
        val texts = TestSupport.texts(list)
        assertTrue(texts.contains(title))
        // The list shows when an alert was updated, never when it was posted.
        assertTrue(texts.any { it.startsWith("Updated ") } && texts.none { it.startsWith("Posted ") })

        // a refresh keeps nothing of an earlier alert: red background and title, update time, summary
        val severe = row.alerts.single().apply { severity = 3 }
        val bubble = ServiceAlertBubbleView(board, Robolectric.buildAttributeSet().build())
        // Both views are checked the same way: each pair holds the view to search and that view's
        // own refresh as a function reference.
        for ((view, refresh) in listOf(row to row::refresh, bubble to bubble::refresh)) {
            refresh(listOf(severe)) {}
            refresh(listOf(ServiceAlert().apply { this.title = "Later" })) {}
            // The plain alert has only a title, so the posted and description labels must be
            // hidden again.
            assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.postedLabel, R.id.descriptionLabel).map { view.findViewById<View>(it).visibility })
            assertEquals(board.getColor(R.color.primaryText), view.findViewById<TextView>(R.id.titleLabel).currentTextColor)
            // createdFromResId on Robolectric's drawable shadow tells which resource the
            // background was loaded from.
            assertEquals(R.drawable.servicealert_default, shadowOf(view.findViewById<ImageView>(R.id.backgroundView).drawable).createdFromResId)
        }

        // With two alerts the title becomes a fixed localised text rather than either alert's
        // title, even though one of them is severe.
        row.refresh(listOf(ServiceAlert().apply { this.title = "A" }, ServiceAlert().apply { this.title = "B"; severity = 3 })) {}
        assertEquals(l10n.text("serviceAlerts_title_multipleAlerts"), row.findViewById<TextView>(R.id.titleLabel).text.toString())
        // An empty list hides the whole row.
        row.refresh(emptyList()) {}
        assertEquals(View.GONE, row.visibility)
    }
}

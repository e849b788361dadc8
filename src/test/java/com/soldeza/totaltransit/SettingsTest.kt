/*
 * Covers the Settings tab of MainScreen: the order of its rows, the intent each row starts, the
 * confirmation dialogs, the location switch, voucher redemption and the premium rows. open()
 * starts the screen and reloads the local information, because the agency rows only appear once
 * agencies are known. After that it switches to the Settings tab and keeps the fragment and its
 * ListView. ids() turns adapter items into a flat list in which a header is "#" plus its title.
 * click() and answer() idle the main looper after each action, so fragment changes, dialogs and
 * started intents are in place before the next assertion.
 */
package com.soldeza.totaltransit

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.models.SearchResult
import com.soldeza.totaltransit.models.StopPoint
import com.soldeza.totaltransit.models.UpgradePayload
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.screens.MainScreen_Settings
import com.soldeza.totaltransit.static_.AppSettings
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.LocalInformationHelper
import com.soldeza.totaltransit.static_.RecentSearchResultsHelper
import com.soldeza.totaltransit.static_.SavedPlacesHelper
import com.soldeza.totaltransit.static_.SavedStopsHelper
import com.soldeza.totaltransit.static_.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Job 10: the Settings tab's rows, intents, confirmations, location toggle, voucher redeem and premium purchase. */
@RunWith(AppTestRunner::class)
class SettingsTest {
    private lateinit var screen: MainScreen
    private lateinit var settings: MainScreen_Settings
    private lateinit var list: ListView

    private fun open() {
        screen = TestSupport.start(MainScreen::class.java)
        // Clearing the cached payload forces request() to fetch again, so waitFor sees a real
        // load.
        LocalInformationHelper.latestPayload = null
        LocalInformationHelper.request()
        TestSupport.waitFor("agencies") { LocalInformationHelper.getAgencies().isNotEmpty() }
        tab(R.id.tab_settings)
        // The fragment is looked up only after the tab change has been idled through.
        settings = screen.supportFragmentManager.findFragmentById(R.id.frameContent) as MainScreen_Settings
        list = screen.findViewById(R.id.tblView)
    }

    private fun tab(id: Int) {
        screen.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        // The tab change runs as posted work, so the looper is idled before the new fragment is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ids() = (0 until list.adapter.count).map { i ->
        (list.adapter.getItem(i) as MainScreen_Settings.TableItem).let { if (it.id == "header") "#" + it.title else it.id }
    }

    /**
     * Builds a fresh view for the item's position, so a click or a switch lookup works even when
     * the row is not laid out.
     */
    private fun row(id: String) = list.adapter.getView(ids().indexOf(id), null, list)

    private fun click(id: String): Intent? {
        row(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Gives null when the row started no activity.
        return TestSupport.nextStarted()
    }

    private fun answer(button: Int, text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Checks that the dialog contains the expected text, so the wrong prompt is not answered.
        assertTrue(TestSupport.texts(dialog.window!!.decorView).contains(text))
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rowsFollowStateAndOpenTheirIntents() {
        open()
        val agencies = LocalInformationHelper.getAgencies()
        // Each agency adds a header and then one row for each of its non-null contact fields,
        // always in this fixed order.
        val agencyRows = agencies.flatMap { a ->
            listOf("#" + a.name) + listOfNotNull(a.faresURL?.let { "agency-fares" }, a.contactPhone?.let { "agency-phone" },
                a.emergencyPhone?.let { "agency-emergency" }, a.twitterID?.let { "agency-twitter" }, a.lostFoundURL?.let { "agency-lostandfound" })
        }
        val rest = listOf("#Contact us", "help", "feedback", "twitter", "#Spread the word", "rate-app", "share") + agencyRows +
            listOf("#Privacy", "delete-search-history", "erase-everything", "privacy-policy", "#Troubleshooting", "location-services", "#")
        // While premium has not been bought, its two rows come first.
        assertEquals(listOf("buy-premium", "restore-purchase") + rest, ids())

        val app = RuntimeEnvironment.getApplication().packageName
        assertEquals("https", click("help")!!.data!!.scheme)
        val mail = click("feedback")!!
        assertEquals(listOf(AppSettings.feedbackEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains(AppSettings.appName))
        assertEquals("twitter://user?screen_name=" + AppSettings.twitterID, click("twitter")!!.dataString)
        assertEquals("market://details?id=$app", click("rate-app")!!.dataString)
        // Share goes through a chooser, so the real share intent is inside EXTRA_INTENT.
        val share = click("share")!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=$app"))
        assertEquals(AppSettings.privacyPolicyUrl, click("privacy-policy")!!.dataString)
        // click finds the first agency-phone row, so the expected number comes from the first
        // agency that has a contact phone.
        assertEquals("tel:" + agencies.first { it.contactPhone != null }.contactPhone, click("agency-phone")!!.dataString)
        // No row starts Facebook, so the method is called directly.
        settings.openFacebook()
        assertEquals("fb://page/" + AppSettings.facebookID, TestSupport.nextStarted()!!.dataString)

        // Storing a purchase and rebuilding the tab by switching away and back removes both
        // premium rows.
        UserSettings.setString("premium.purchased", "!")
        tab(R.id.tab_home)
        tab(R.id.tab_settings)
        assertEquals(rest, ids())
    }

    @Test
    fun historyAndEraseAskFirstAndLocationToggleIsStored() {
        open()
        RecentSearchResultsHelper.add(SearchResult("Somewhere", GeoCoordinate(51.5, -0.12)))
        click("delete-search-history")
        // The negative button leaves the history untouched.
        answer(DialogInterface.BUTTON_NEGATIVE, "Are you sure?")
        assertEquals(1, RecentSearchResultsHelper.get().size)
        click("delete-search-history")
        answer(DialogInterface.BUTTON_POSITIVE, "Remove search history")
        assertEquals(0, RecentSearchResultsHelper.get().size)
        // After the positive answer, the confirmation text appears inside the fragment's own
        // container.
        assertTrue(TestSupport.texts(settings.container).contains("Your search history has been removed."))

        UserSettings.setString("saved.places.home", "{}")
        click("erase-everything")
        answer(DialogInterface.BUTTON_POSITIVE, "Erase everything")
        // Erasing removes stored keys such as the saved home place.
        assertFalse(UserSettings.exists("saved.places.home"))
        assertTrue(TestSupport.texts(settings.container).contains("Everything has been erased."))

        val toggle = row("location-services").findViewById<Switch>(R.id.toggle)
        assertFalse(toggle.isChecked)
        // Setting isChecked fires the row's listener, which stores "1", and a freshly built row
        // then reads that stored value.
        toggle.isChecked = true
        assertEquals("1", UserSettings.getString("settings.location-enabled"))
        assertTrue(row("location-services").findViewById<Switch>(R.id.toggle).isChecked)
        toggle.isChecked = false
        assertEquals("0", UserSettings.getString("settings.location-enabled"))
    }

    @Test
    fun redeemImportsStopsPlacesHomeAndWorkButNeverPremium() {
        open()
        val stop = Gson().fromJson("""{"id":"bus-aldwych","name":"Aldwych","coordinate":{"latitude":51.5129,"longitude":-0.1172}}""", StopPoint::class.java)
        val payload = UpgradePayload().apply {
            stops = listOf(stop)
            places = listOf(Placemark("Tate Modern", GeoCoordinate(51.5076, -0.0994)))
            home = Placemark("Home", GeoCoordinate(51.50, -0.12))
            work = Placemark("Work", GeoCoordinate(51.51, -0.09))
            premium = true
        }
        var code: String? = null
        // Creates a real voucher on the test backend from the payload and returns its code through
        // the first callback.
        HttpRequest.upgradeVoucherCode(payload, { code = it }, {})
        TestSupport.waitFor("voucher code") { code != null }

        settings.enterRedeemCode()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The code is padded with spaces, so the redeem dialog must accept it with surrounding
        // whitespace.
        dialog.findViewById<EditText>(R.id.dialog_addfavourite_textfield).setText(" $code ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The import is done once the stop is saved and the result dialog is showing.
        TestSupport.waitFor("import") { SavedStopsHelper.exists(stop.id) && ShadowDialog.getLatestDialog() is AlertDialog }
        answer(DialogInterface.BUTTON_POSITIVE, "Code redeemed")
        assertEquals(listOf("Tate Modern"), SavedPlacesHelper.get().map { it.name })
        assertEquals("Home", UserSettings.getObject("saved.places.home", Placemark::class.java)!!.name)
        assertEquals("Work", UserSettings.getObject("saved.places.work", Placemark::class.java)!!.name)
        // The payload asked for premium, but redeeming never grants it.
        assertFalse(UserSettings.exists("premium.purchased"))
    }

    @Test
    fun buyAndRestoreWithBillingUnavailableBuyNothing() {
        open()
        click("buy-premium")
        click("restore-purchase")
        val unavailable = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build()
        // Feeds a BILLING_UNAVAILABLE result with no purchases straight to the listener.
        settings.onPurchasesUpdated(unavailable, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(UserSettings.exists("premium.purchased"))
        // Nothing is bought and no dialog opens, so the premium rows stay at the top.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(listOf("buy-premium", "restore-purchase"), ids().take(2))
    }
}

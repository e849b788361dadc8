/*
 * Builds and drives a settings list screen. On each resume the fragment assembles ordered sections
 * into one flat row list and hands it to TableAdapter: an optional in-app purchase group, contact,
 * sharing, one group per local agency, privacy and troubleshooting. The adapter draws header and
 * normal rows, binds three setting switches to UserSettings, and routes each row tap by its
 * TableItem id to a fragment method that opens an intent, a dialog or the billing flow. A
 * BillingClient created in onCreate, with the fragment as its purchase listener, carries purchases
 * started from adapter taps to onPurchasesUpdated. That method records premium status,
 * acknowledges purchases and rebuilds the list. onActivityCreated must set tblView and container
 * before updateTable or the adapter's dialogs use them.
 */
package com.soldeza.totaltransit.screens

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.snackbar.Snackbar
import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.static_.AppDelegate
import com.soldeza.totaltransit.static_.AppSettings
import com.soldeza.totaltransit.static_.Feedback
import com.soldeza.totaltransit.static_.LocalInformationHelper
import com.soldeza.totaltransit.static_.LocationHelper
import com.soldeza.totaltransit.static_.RecentSearchResultsHelper
import com.soldeza.totaltransit.static_.RecentTripsHelper
import com.soldeza.totaltransit.static_.UpgradeHelper
import com.soldeza.totaltransit.static_.UserSettings
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.ui.UIUtils

import org.jetbrains.anko.alert
import org.jetbrains.anko.share
import com.soldeza.totaltransit.static_.setOnClick

import kotlin.system.exitProcess

/**
 * Retained fragment (retainInstance is set in onCreate), so its fields, cached layout and billing
 * client outlive activity recreation; it is also the PurchasesUpdatedListener for its own billing
 * client.
 */
class MainScreen_Settings : Fragment(), PurchasesUpdatedListener {

    /**
     * Looked up from the host activity in onActivityCreated; updateTable assigns a new adapter to
     * it on every call.
     */
    lateinit var tblView : ListView
    /**
     * Anchor for the confirmation snackbars shown from the adapter's dialogs; this field is
     * distinct from the container parameter of onCreateView.
     */
    lateinit var container : CoordinatorLayout
    /**
     * Created and connected in onCreate; the adapter reaches it through fragment to query sku
     * details and launch purchases.
     */
    lateinit var billingClient : BillingClient

    /**
     * Cached inflated layout: onCreateView inflates once and returns the same view afterwards.
     */
    private var layout: View? = null
    /**
     * Set on the first onActivityCreated so the view lookups run once per fragment instance.
     */
    private var activityLoaded = false

    /**
     * One list row. id picks both the layout ("header" gives a section header showing only title)
     * and the tap or switch behaviour; icon 0 means no left icon; agencyColorHex tints the icon
     * background; agencyPayload carries the URL, phone number or Twitter ID that an agency row
     * acts on.
     */
    data class TableItem (
        var id: String,
        var title: String,
        var subtitle: String? = null,
        var icon: Int = 0,
        var agencyColorHex: String? = null,
        var agencyPayload: String? = null
    )

    /**
     * Renders the flat row list and owns all row interaction; activity is used for inflation and
     * dialogs, fragment for its container, billing client and action methods.
     */
    class TableAdapter(
        val activity: MainScreen,
        val fragment: MainScreen_Settings,
        private var items: List<TableItem>
    ) : BaseAdapter() {

        override fun getCount(): Int {
            return items.count()
        }

        override fun getItem(i: Int): Any {
            return items[i]
        }

        /**
         * Rows have no stable ids, so the position serves as the id.
         */
        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Builds the view for position i, choosing the layout and the wiring from item.id.
         */
        override fun getView(i: Int, cellView: View?, viewGroup: ViewGroup?): View? {

            var theCellView: View? = cellView

            val item = items[i]

            // Header rows use their own layout and return early, so none of the switch or click
            // wiring below applies to them; the blank footer added by updateTable is a header with
            // an empty title.
            if (item.id == "header") {
                theCellView = activity.layoutInflater.inflate(R.layout.view_table_header, null)
                theCellView.findViewById<TextView>(R.id.lblHeaderTitle).text = item.title
                return theCellView
            }


            // A fresh row is inflated on every call instead of reusing cellView, so a recycled
            // header view is never bound as a normal row.
            theCellView = activity.layoutInflater.inflate(R.layout.tablerow, null)


            val iconLeft = theCellView.findViewById<ImageView>(R.id.iconLeft)
            val iconRight = theCellView.findViewById<ImageView>(R.id.iconRight)
            val lblTitle = theCellView.findViewById<TextView>(R.id.lblTitle)
            val lblSubtitle = theCellView.findViewById<TextView>(R.id.lblSubtitle)
            val toggle = theCellView.findViewById<Switch>(R.id.toggle)

            lblTitle.text = item.title

            // The subtitle label is shown only when a subtitle exists; otherwise it keeps the
            // visibility set in the layout.
            if (item.subtitle != null) {
                lblSubtitle.text = item.subtitle
                lblSubtitle.visibility = View.VISIBLE
            }

            // Zero or negative icon values leave the left icon unset.
            if (item.icon > 0) {
                iconLeft.setImageResource(item.icon)
            }
            if (item.agencyColorHex != null) {
                    iconLeft.setBackgroundColor(UIUtils.parseColor(item.agencyColorHex!!))
            }

            if (item.id == "share-usage-data") {
                toggle.visibility = View.VISIBLE
                iconRight.visibility = View.GONE
                // isChecked is set before the listener is attached, so restoring the stored value
                // does not fire a write back to UserSettings.
                toggle.isChecked = UserSettings.getBool("settings.share-usage-data")
                toggle.setOnCheckedChangeListener { compoundButton, value ->
                    if (value) {
                        UserSettings.setBool("settings.share-usage-data", true)
                    } else {
                        UserSettings.setBool("settings.share-usage-data", false)
                    }
                }
            } // share usage data switch

            // Same pattern as the usage-data switch, on the personalised-ads key.
            if (item.id == "show-personalised-ads") {
                toggle.visibility = View.VISIBLE
                iconRight.visibility = View.GONE
                toggle.isChecked = UserSettings.getBool("settings.show-personalised-ads")
                toggle.setOnCheckedChangeListener { compoundButton, value ->
                    if (value) {
                        UserSettings.setBool("settings.show-personalised-ads", true)
                    } else {
                        UserSettings.setBool("settings.show-personalised-ads", false)
                    }
                }
            } // personalised ads switch

            if (item.id == "location-services") {
                toggle.visibility = View.VISIBLE
                iconRight.visibility = View.GONE
                // This setting is stored as the string "1" or "0"; a missing value reads as "0",
                // which leaves the switch off.
                val enabled = UserSettings.getString("settings.location-enabled") ?: "0"
                if (enabled == "1") {
                    toggle.isChecked = true
                }
                toggle.setOnCheckedChangeListener { compoundButton, value ->
                    if (value) {
                        UserSettings.setString("settings.location-enabled", "1")
                        // Flipping the switch also starts or stops location updates right away,
                        // using the host activity.
                        LocationHelper.startLocationUpdates(activity)
                    } else {
                        UserSettings.setString("settings.location-enabled", "0")
                        LocationHelper.stopLocationUpdates(activity)
                    }
                }
            } // location services switch

            // Every row, switch rows included, gets a click handler; only the ids matched below do
            // anything, so a tap on any other id does nothing.
            theCellView!!.setOnClick {

                // Below here are only for non-toggle cells
                if (item.id == "buy-premium" || item.id == "restore-purchase") { // buy premium or restore
                    // Buy and restore taps take the same path: query details for the in-app sku
                    // "premium" and launch a billing flow for it. The outcome arrives later in
                    // onPurchasesUpdated, not here.
                    val skuList = ArrayList<String>()
                    skuList.add("premium")
                    val params = SkuDetailsParams.newBuilder()
                    params.setSkusList(skuList).setType("inapp")
                    fragment.billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                        if (billingResult.responseCode == 0 && skuDetailsList != null) {
                            for (skuDetails in skuDetailsList) {
                                if (skuDetails.sku == "premium") {
                                    val billingFlowParams =
                                        BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                                    fragment.billingClient.launchBillingFlow(activity, billingFlowParams!!)
                                } else {
                                    break
                                }
                            }
                        }
                    }
                }

                // Each remaining id check is independent and each row has one id, so at most one
                // branch runs per tap.
                if (item.id == "help") {
                    fragment.showHelp()
                }

                if (item.id == "feedback") {
                    Feedback.generic(activity)
                }

                if (item.id == "twitter") {
                    fragment.openTwitter()
                }

                if (item.id == "facebook") {
                    fragment.openFacebook()
                }

                if (item.id == "rate-app") {
                    fragment.rateApp()
                }

                if (item.id == "share") {
                    fragment.shareApp()
                }

                if (item.id == "agency-fares") {
                    // The !! holds for rows built by updateTable, which adds each agency row only
                    // when the agency field used as its payload is non-null.
                    fragment.agencyFares(item.agencyPayload!!)
                }

                if (item.id == "agency-phone") {
                    fragment.agencyPhone(item.agencyPayload!!)
                }

                if (item.id == "agency-emergency") {
                    fragment.agencyEmergency(item.agencyPayload!!)
                }

                if (item.id == "agency-twitter") {
                    fragment.agencyTwitter(item.agencyPayload!!)
                }

                if (item.id == "agency-lostandfound") {
                    fragment.agencyLostAndFound(item.agencyPayload!!)
                }

                if (item.id == "upgrade") {
                    fragment.enterRedeemCode()
                }

                if (item.id == "delete-search-history") {
                    // The destructive step runs only from the positive button; the snackbar is
                    // anchored on the fragment's container, so onActivityCreated must already have
                    // run.
                    activity.alert(l10n.text("[are_you_sure]"), l10n.text("[dialog_delete_history_header]")) {
                        positiveButton(android.R.string.yes) {
                            // Clears both recent search results and recent trips.
                            RecentSearchResultsHelper.eraseHistory()
                            RecentTripsHelper.eraseHistory()
                            val snackbar: Snackbar = Snackbar.make(fragment.container, l10n.text("[dialog_delete_history_confirmation]"), Snackbar.LENGTH_SHORT)
                            snackbar.show()
                        }
                        negativeButton(android.R.string.no) {

                        }

                    }.show()
                } // delete search history

                if (item.id == "erase-everything") {
                    activity.alert(l10n.text("[are_you_sure]"), l10n.text("[dialog_erase_everything_header]")) {
                        positiveButton(android.R.string.yes) {
                            // Only UserSettings.eraseAll is called here; the recent search and
                            // trip helpers used by the history option are not.
                            UserSettings.eraseAll()
                            val snackbar: Snackbar = Snackbar.make(fragment.container, l10n.text("[dialog_erase_everything_confirmation]"), Snackbar.LENGTH_SHORT)
                            snackbar.show()
                        }
                        negativeButton(android.R.string.no) {

                        }

                    }.show()
                } // erase everything

                if (item.id == "privacy-policy") {
                    fragment.privacyPolicy()
                }

            }


            return theCellView
        } // Get View

        /**
         * Swaps the row list and tells the ListView to redraw; updateTable instead builds a new
         * adapter each time.
         */
        fun refill(newItems: List<TableItem>) {
            this.items = newItems
            notifyDataSetChanged()
        }

    } // Table adapter ---------------------------------


    companion object {
        /**
         * Plain factory; the fragment takes no arguments.
         */
        fun newInstance(): MainScreen_Settings {
            return MainScreen_Settings()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across activity recreation, which is why layout and activityLoaded
        // persist between hosts.
        retainInstance = true

        // The fragment itself is the purchase listener, so every purchase result from this client
        // goes to onPurchasesUpdated; enablePendingPurchases lets the client accept purchases that
        // complete later.
        billingClient = BillingClient
            .newBuilder(context!!)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // Start the setup and connect to Play Store
        billingClient.startConnection(object : BillingClientStateListener {
            // Neither connection callback stores the setup result or reconnects.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                billingResult.responseCode
            }


            override fun onBillingServiceDisconnected() {
                // nothing
            }
        })

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Theme and title are applied on every call, before the once-only guard, so they are
        // applied again whenever the host activity is created again.
        UIUtils.setScreenTheme(activity as MainScreen, l10n.text("[more]"), R.color.settingsPrimary, R.color.settingsDark)

        if (activityLoaded) {
            return
        }
        activityLoaded = true

        // These views belong to the host activity's layout, not to the layout this fragment
        // inflates.
        tblView = activity!!.findViewById(R.id.tblView)
        container = activity!!.findViewById(R.id.vwContainer)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating only when null means a retained instance hands back the same view tree on
        // later onCreateView calls.
        if (layout == null) {
            layout = inflater.inflate(R.layout.fragment_mainscreen_settings, container, false)
        }
        return layout
    }

    override fun onResume() {
        super.onResume()
        // The table is rebuilt on every resume, so changes made elsewhere to ad status, agencies
        // or history show up when the screen returns.
        updateTable()
    }


    private fun updateTable() {
        // This local val shadows the imported AppSettings with the same object.
        val AppSettings = com.soldeza.totaltransit.static_.AppSettings

        // we use an ordered list for tabl
        val tbl: LinkedHashMap<String, List<TableItem>> = linkedMapOf()


        // The LinkedHashMap's insertion order is the display order. A key starting with "ignore-"
        // marks a section shown without a header; here that section holds the purchase rows, which
        // appear only while ads are shown.
        if (AppSettings.shouldShowAds()) {
            val com_items = ArrayList<TableItem>()

            val i_pro_title = l10n.text("[bx__go_premium]")
            val i_pro_subtitle = l10n.text("bx__remove_ads_forever")
            com_items.add(TableItem("buy-premium", i_pro_title, i_pro_subtitle, R.mipmap.ic_settings_purchase))

            val i_res_title = l10n.text("[bx__restore_purchases]")
            com_items.add(
                TableItem(
                    "restore-purchase",
                    i_res_title,
                    null,
                    R.mipmap.ic_settings_restorepurchase
                )
            )

            tbl["ignore-iap"] = com_items
        }

        // community team ----------------------------------------------------
        val cm_items = ArrayList<TableItem>()
        val cm_help_title = l10n.text("[help_center]")
        cm_items.add(
            TableItem(
                "help",
                cm_help_title,
                null,
                R.mipmap.ic_settings_help
            )
        )
        // help

        val cm_feedback_title = l10n.text("[send_us_feedback]")
        cm_items.add(
            TableItem(
                "feedback",
                cm_feedback_title,
                null,
                R.mipmap.ic_settings_feedback
            )
        )
        // feedback

        val cm_twitter_title = l10n.text("[bx__follow_on_twitter]")
        cm_items.add(
            TableItem(
                "twitter",
                cm_twitter_title,
                null,
                R.mipmap.ic_settings_twitter
            )
        )
        // twitter

        tbl[l10n.text("[contact_us]")] = cm_items

        // spread the word team ----------------------------------------------------
        val sp_items = ArrayList<TableItem>()
        val sp_rate_title = l10n.text("[rate_app]")
        sp_items.add(
            TableItem(
                "rate-app",
                sp_rate_title,
                null,
                R.mipmap.ic_settings_rateapp
            )
        )
        // rate

        val sp_share_title = l10n.text("[share_app]")
        sp_items.add(
            TableItem(
                "share",
                sp_share_title,
                null,
                R.mipmap.ic_settings_share
            )
        )
        // share it
        tbl[l10n.text("[spread_the_word]")] = sp_items

        // Each agency becomes its own section keyed by its name, with a row for each non-null
        // field; an agency with none of these fields still gets a header with no rows. If an
        // agency name equals an earlier section key, the map keeps the earlier position and
        // replaces its rows.
        for (agency in LocalInformationHelper.getAgencies()) {

            // Agency team ----------------------------------------------------
            val i_items = ArrayList<TableItem>()

            // fares
            if (agency.faresURL != null) {
                val i_fares_title = l10n.text("[fares_and_passes]")
                i_items.add(
                    TableItem(
                        "agency-fares",
                        i_fares_title,
                        null,
                        R.mipmap.agency_fares,
                        agency.color,
                        agency.faresURL
                    )
                )
            }

            // phone
            if (agency.contactPhone != null) {
                // The phone row uses the agency name in its title and the operating times as its
                // subtitle; when the times are null the subtitle stays hidden.
                val i_phone_title = l10n.text("[call_x]", agency.name)
                val i_phone_subtitle = agency.contactPhoneOperatingTimes
                i_items.add(
                    TableItem(
                        "agency-phone",
                        i_phone_title,
                        i_phone_subtitle,
                        R.mipmap.agency_phonenumber,
                        agency.color,
                        agency.contactPhone
                    )
                )
            }

            // emergency
            if (agency.emergencyPhone != null) {
                val i_emergency_title = l10n.text("[emergency_number]")
                i_items.add(
                    TableItem(
                        "agency-emergency",
                        i_emergency_title,
                        null,
                        R.mipmap.agency_emergency,
                        agency.color,
                        agency.emergencyPhone
                    )
                )
            }

            // twitter
            if (agency.twitterID != null) {
                val i_twitter_title = l10n.text("[follow_x]", agency.name)
                i_items.add(
                    TableItem(
                        "agency-twitter",
                        i_twitter_title,
                        null,
                        R.mipmap.agency_twitterfeed,
                        agency.color,
                        agency.twitterID
                    )
                )
            }

            // lost found
            if (agency.lostFoundURL != null) {
                val i_lostandfound_title = l10n.text("[lost_and_found]")
                i_items.add(
                    TableItem(
                        "agency-lostandfound",
                        i_lostandfound_title,
                        null,
                        R.mipmap.agency_lostandfound,
                        agency.color,
                        agency.lostFoundURL
                    )
                )
            }

            tbl[agency.name] = i_items
        }


        // privacy team ----------------------------------------------------
        val priv_items = ArrayList<TableItem>()

        val priv_delete_title = l10n.text("[remove_history]")
        priv_items.add(
            TableItem(
                "delete-search-history",
                priv_delete_title,
                null,
                R.mipmap.ic_settings_deletehistory
            )
        )

        val priv_eraseall_title = l10n.text("[erase_everything]")
        priv_items.add(
            TableItem(
                "erase-everything",
                priv_eraseall_title,
                null,
                R.mipmap.ic_settings_eraseall
            )
        )

        val priv_privacypolicy_title = l10n.text("[bx__privacy_policy]")
        priv_items.add(
            TableItem(
                "privacy-policy",
                priv_privacypolicy_title,
                null,
                R.mipmap.ic_settings_privacypolicy
            )
        )

        tbl[l10n.text("[privacy]")] = priv_items

        // troubleshooting
        val locations_items = ArrayList<TableItem>()
        val locations_location_services_title = l10n.text("[location_services]")
        locations_items.add(
            TableItem(
                "location-services",
                locations_location_services_title,
                null,
                R.mipmap.ic_settings_locationservices
            )
        )

        tbl[l10n.text("[troubleshooting]")] = locations_items

        //turn that into a table

        val theRows = ArrayList<TableItem>()
        // Flattening: each section emits a header row titled with its key, unless the key starts
        // with "ignore-", followed by its rows. Example with ads shown and one agency that has
        // only a fares URL: 2 purchase rows, then header+3, header+2, header+1, header+3, header+1
        // and the footer, giving 18 rows.
        for (section in tbl) {
            if (!section.key.startsWith("ignore-")) {
                theRows.add(TableItem("header", section.key))
            }
            for (cell in section.value) {
                theRows.add(cell)
            }
        }

        // add blank footer
        theRows.add(TableItem("header", ""))

        // populate table ----------------------------------------------------
        val activity : MainScreen = this.activity as MainScreen
        // A new adapter for each rebuild; the cast requires the host to be MainScreen.
        val adapter = TableAdapter(activity, this, theRows)
        tblView.adapter = adapter
    }

    fun showHelp() {
        // Intents are started from the application context, which is not an Activity and so needs
        // FLAG_ACTIVITY_NEW_TASK.
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        browserIntent.data = Uri.parse("https://help.transit.example")
        AppDelegate.applicationContext().startActivity(browserIntent)
    }


    fun rateApp() {
        val appPackageName: String =
            AppDelegate.applicationContext().packageName //  app package name
        // Tries the store app's market: scheme first; if no activity handles it, startActivity
        // throws ActivityNotFoundException and the web store page opens instead.
        try {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$appPackageName")
            )
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppDelegate.applicationContext().startActivity(browserIntent)
        } catch (ex: ActivityNotFoundException) {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")
            )
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppDelegate.applicationContext().startActivity(browserIntent)
        }
    }


    fun shareApp() {
        // The store page address built from the package name fills the placeholder in the
        // localized share message; Anko's share opens the system share chooser with that text.
        val shareMessage : String =  l10n.text("[bx__share_message]", "http://play.google.com/store/apps/details?id=" + AppDelegate.applicationContext().packageName)
        share(shareMessage)
    }

    fun openTwitter() {
        // Opens the profile in the Twitter app through its deep link. Any exception, such as
        // ActivityNotFoundException when nothing handles the link, falls back to the web profile;
        // openFacebook and agencyTwitter follow the same pattern.
        try {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + AppSettings.twitterID))
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppDelegate.applicationContext().startActivity(browserIntent)
        } catch (e: Exception) { // App not found
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse("https://twitter.com/" + AppSettings.twitterID)
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppDelegate.applicationContext().startActivity(browserIntent)
        }
    }

    fun openFacebook() {
        try {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + AppSettings.facebookID))
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppDelegate.applicationContext().startActivity(browserIntent)
        } catch (e: Exception) { // App not found
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse("https://www.facebook.com/" + AppSettings.facebookID)
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppDelegate.applicationContext().startActivity(browserIntent)
        }
    }

    fun privacyPolicy() {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The address comes from AppSettings.privacyPolicyUrl, not a fixed string.
        browserIntent.data = Uri.parse(AppSettings.privacyPolicyUrl)
        AppDelegate.applicationContext().startActivity(browserIntent)

    }

    fun enterRedeemCode() {
        // Reuses the add-favourite dialog layout only for its text field.
        val alertLayout: View =
            layoutInflater.inflate(R.layout.dialog_addfavourite, null)
        val editText = alertLayout.findViewById<EditText>(R.id.dialog_addfavourite_textfield)
        editText.hint =   l10n.text("bx__import_actionbox_placeholder")

        val alert = AlertDialog.Builder(activity)
        alert.setTitle(l10n.text("bx__import_actionbox_title"))

        alert.setView(alertLayout)



        alert.setPositiveButton(  l10n.text("[OK]")) { dialog, which ->
            val enteredText = editText.text.toString().trim()
            // The input is trimmed and passed as is, an empty string included, to
            // UpgradeHelper.redeem together with the host activity.
            UpgradeHelper.redeem(enteredText, activity as Activity)
        }
        alert.setNegativeButton( l10n.text("[cancel]")) { dialog, which ->
            // only cancels
        }

        alert.show()
    }



    /**
     * Called by the billing client for every purchase update. Code 0 with at least one PURCHASED
     * entry counts as a new purchase, and pending entries alone do not; code 7 is handled as a
     * restore. Both paths store "!" under premium.purchased, and the list is rebuilt on the UI
     * thread at the end.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val purchased_ok = billingResult.responseCode == 0 &&
            purchases != null &&
            purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        val already_had = billingResult.responseCode == 7
        if (purchased_ok && purchases != null) {
            UserSettings.setString("premium.purchased", "!")
            // Only entries that are purchased and not yet acknowledged get acknowledged; the
            // acknowledgement callback ignores its result.
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged) {
                        val consumeParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        billingClient.acknowledgePurchase(consumeParams) {

                        }
                    }
                }
            }

            // restart the app when the fragment is no longer attached
            if (!isAdded) {
                // When the fragment is detached, the main screen is scheduled to relaunch and the
                // process exits. The indexed assignment calls AlarmManager.set with RTC, so the
                // alarm fires 100 ms after the current wall-clock time, and exitProcess means
                // nothing below runs in that case.
                val mStartActivity = Intent(context, MainScreen::class.java)
                val mPendingIntentId = 123456
                val mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_IMMUTABLE)
                val mgr =
                    context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = mPendingIntent
                exitProcess(0)
            }

           (activity as MainScreen).hideAds()

            // In the attached case ads are hidden on MainScreen first; the success alert then
            // offers only a dismiss button.
            val i_success_subtitle = l10n.text("[iap_purchase_successful_subtitle]")
            val i_success_title = l10n.text("[iap_purchase_successful_title]")
            requireActivity().alert(i_success_subtitle, i_success_title) {
                positiveButton(android.R.string.yes) {

                }
            }.show()
        }



        if (already_had) {
            // Sets the same premium flag as a new purchase, but skips the acknowledgement step and
            // shows a restore message instead.
            UserSettings.setString("premium.purchased", "!")

            if (!isAdded) {
                val mStartActivity = Intent(context, MainScreen::class.java)
                val mPendingIntentId = 123456
                val mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_IMMUTABLE)
                val mgr =
                    context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = mPendingIntent
                exitProcess(0)
            }

            val i_success_subtitle = l10n.text("[iap_restore_successful_subtitle]")
            val i_success_title = l10n.text("[iap_restore_successful_title]")
            requireActivity().alert(i_success_subtitle, i_success_title) {
                positiveButton(android.R.string.yes) {

                }
            }.show()
        }

        // Runs after every update, failed or cancelled ones included, so the rows are rebuilt from
        // the current settings on the main thread.
        requireActivity().runOnUiThread {
            updateTable()
        }
    }


    /**
     * Opens the fares URL carried as the row's payload.
     */
    fun agencyFares(url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        browserIntent.data = Uri.parse(url)
        AppDelegate.applicationContext().startActivity(browserIntent)
    }

    fun agencyPhone(tel: String) {
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still places
        // the call. Unlike the browser actions, this one starts from the fragment, so the fragment
        // must be attached.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse("tel:$tel")
        startActivity(intent)
    }

    /**
     * Same dial flow as agencyPhone, for the agency's emergency number.
     */
    fun agencyEmergency(tel: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse("tel:$tel")
        startActivity(intent)
    }

    fun agencyTwitter(twitterID: String) {
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=$twitterID"))
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppDelegate.applicationContext().startActivity(browserIntent)
        } catch (e: Exception) { // App not found
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse("https://twitter.com/$twitterID")
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppDelegate.applicationContext().startActivity(browserIntent)
        }
    }

    /**
     * Opens the agency's lost-and-found URL in the browser, as agencyFares does for fares.
     */
    fun agencyLostAndFound(url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        browserIntent.data = Uri.parse(url)
        AppDelegate.applicationContext().startActivity(browserIntent)
    }
}

package com.soldeza.totaltransit.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.Placemark
import com.soldeza.totaltransit.static_.LocationHelper
import com.soldeza.totaltransit.static_.UserSettings
import com.soldeza.totaltransit.ui.AdBannerView
import com.soldeza.totaltransit.ui.BaseActivity

/**
 * The launcher screen: the five tabs (Home, Plan trip, Routes, Favourites, Settings) under a bottom
 * navigation, with the ad banner above it. Each tab's fragment is made once and kept, so a tab keeps
 * its state while another one is shown.
 */
class MainScreen : BaseActivity() {

    private val fragments: MutableMap<Int, Fragment> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_screen)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        showTab(R.id.tab_home)

        findViewById<AdBannerView>(R.id.adView).showAdvert()

        // Asks for the location unless the user turned location services off in Settings.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            UserSettings.getString("settings.location-enabled") != "0") {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.startLocationUpdates(this)
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<AdBannerView>(R.id.adView).pause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<AdBannerView>(R.id.adView).resume()
    }

    /**
     * The fragment replaces the one shown, so only one tab's views are in the window at a time (the
     * tabs look their views up on the activity). commitNow lets the caller use the fragment's view
     * straight away.
     */
    private fun showTab(itemId: Int) {
        val fragment = fragments.getOrPut(itemId) {
            when (itemId) {
                R.id.tab_plantrip -> MainScreen_PlanTrip.newInstance()
                R.id.tab_routes -> MainScreen_Routes.newInstance()
                R.id.tab_favourites -> MainScreen_Favourites.newInstance()
                R.id.tab_settings -> MainScreen_Settings.newInstance()
                else -> MainScreen_Home.newInstance()
            }
        }

        // Home draws its own search bar over the map, so the toolbar is shown on the other tabs only.
        findViewById<Toolbar>(R.id.toolbar).visibility = if (itemId == R.id.tab_home) View.GONE else View.VISIBLE

        supportFragmentManager.beginTransaction().replace(R.id.frameContent, fragment).commitNow()
    }

    fun planTrip(start: Placemark, finish: Placemark) {
        // Selecting the item shows the Plan trip tab through the listener above.
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.tab_plantrip
        (fragments.getValue(R.id.tab_plantrip) as MainScreen_PlanTrip).importPlacesFromOtherScreens(start, finish)
    }

    fun hideAds() {
        findViewById<AdBannerView>(R.id.adView).visibility = View.GONE
    }

    companion object {
        private const val REQUEST_LOCATION = 2
    }
}

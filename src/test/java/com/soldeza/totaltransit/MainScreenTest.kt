/*
 * Launches the app through the package's launcher intent, checks that it resolves to MainScreen,
 * then selects each bottom-navigation tab and checks the class of the fragment placed in
 * frameContent.
 */
package com.soldeza.totaltransit

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.screens.MainScreen_Favourites
import com.soldeza.totaltransit.screens.MainScreen_Home
import com.soldeza.totaltransit.screens.MainScreen_PlanTrip
import com.soldeza.totaltransit.screens.MainScreen_Routes
import com.soldeza.totaltransit.screens.MainScreen_Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class MainScreenTest {
    @Test
    fun startsThroughTheManifestIntoMainScreenAndOpensEachTab() {
        val application = RuntimeEnvironment.getApplication()
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        assertEquals(MainScreen::class.java.name, launch.component!!.className)

        val screen = TestSupport.start(MainScreen::class.java, launch)
        val navigation = screen.findViewById<BottomNavigationView>(R.id.navigation)
        // Home comes last because it is the starting tab, so the loop also checks the return to
        // Home after visiting the other four.
        val tabs = listOf(
            R.id.tab_plantrip to MainScreen_PlanTrip::class.java,
            R.id.tab_routes to MainScreen_Routes::class.java,
            R.id.tab_favourites to MainScreen_Favourites::class.java,
            R.id.tab_settings to MainScreen_Settings::class.java,
            R.id.tab_home to MainScreen_Home::class.java
        )
        assertEquals(MainScreen_Home::class.java, screen.supportFragmentManager.findFragmentById(R.id.frameContent)!!.javaClass)
        for ((tab, fragment) in tabs) {
            navigation.selectedItemId = tab
            // Polls until the new fragment has resumed, because checking its class straight after
            // the selection could still find the previous fragment.
            TestSupport.waitFor("tab $tab") { screen.supportFragmentManager.findFragmentById(R.id.frameContent)!!.isResumed }
            assertEquals(fragment, screen.supportFragmentManager.findFragmentById(R.id.frameContent)!!.javaClass)
        }
    }
}

/*
 * Tests launch-time work and the rating prompt: LaunchSettingsHelper stores the onLaunch upgrade
 * notice id, and LocationHelper stores an IP location on the first run only. Rating counts
 * openings of BusDepartureBoardScreen per app version and launches a wrapped FakeReviewManager on
 * the fifth, twentieth and every fiftieth. A stored "premium.purchased" value hides the ad banner
 * on the next screen. Timing checks use fixed deadlines of 3.5 s.
 */
package com.soldeza.totaltransit

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import backend.Backend
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.testing.FakeReviewManager
import com.soldeza.totaltransit.models.GeoCoordinate
import com.soldeza.totaltransit.screens.BusDepartureBoardScreen
import com.soldeza.totaltransit.screens.MainScreen
import com.soldeza.totaltransit.static_.AppSettings
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.LaunchSettingsHelper
import com.soldeza.totaltransit.static_.LocationHelper
import com.soldeza.totaltransit.static_.Rating
import com.soldeza.totaltransit.static_.UserSettings
import com.soldeza.totaltransit.ui.AdBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Jobs 14 and 15: launch settings, the first-run IP location, the rating prompt's counting, ads off once premium is stored. */
@RunWith(AppTestRunner::class)
class LaunchAndRatingTest {
    /**
     * The stop payload handed to each board screen.
     */
    private val stopJson = """{"id":"bus-trafalgar-sq","name":"Trafalgar Square","transitMode":"bus","coordinate":{"latitude":51.5077,"longitude":-0.1281}}"""

    /**
     * Each call starts a new board screen, and each start is counted as one opening.
     */
    private fun board() = TestSupport.start(BusDepartureBoardScreen::class.java,
        Intent(RuntimeEnvironment.getApplication(), BusDepartureBoardScreen::class.java).putExtra("payload", stopJson))

    @Test
    fun launchStoresTheUpgradeNoticeAndAsksForTheIpLocationOnce() {
        // The deadline is taken before appReady, and the wait on 484 needs both the stored
        // location and 3.5 s passed.
        val timers = System.currentTimeMillis() + 3500
        TestSupport.appReady()
        UserSettings.delete("upgrade-notice-id")
        LaunchSettingsHelper.start()
        TestSupport.waitFor("upgrade notice id") { UserSettings.exists("upgrade-notice-id") }
        // Fetches onLaunch directly to compare its upgradeNoticeID with the stored one.
        val launch = HttpRequest.get(AppSettings.requestUrl() + "onLaunch", mapOf())!!
        assertTrue(launch.contains("\"upgradeNoticeID\":\"" + UserSettings.getString("upgrade-notice-id") + "\""))
        TestSupport.waitFor("first-run IP location", 8000) { UserSettings.exists("last-ip-location") && System.currentTimeMillis() > timers }
        val city = UserSettings.getObject("last-ip-location", GeoCoordinate::class.java)!!
        // The stored IP location must equal the server's city coordinates.
        assertEquals(Backend.data.city.c.toList(), listOf(city.latitude, city.longitude))

        UserSettings.delete("last-ip-location")
        LocationHelper.firstRun()
        val again = System.currentTimeMillis() + 3500
        TestSupport.waitFor("a second lookup's time") { System.currentTimeMillis() > again }
        // After 3.5 s a second firstRun has stored nothing, so the lookup happens once.
        assertFalse(UserSettings.exists("last-ip-location"))
    }

    @Test
    fun ratingPromptOnFifthTwentiethAndEveryFiftiethOpening() {
        TestSupport.appReady()
        // Reading the manager may throw before Rating is initialised, which counts as null.
        val before = runCatching { Rating.manager }.getOrNull()
        TestSupport.waitFor("Rating.initialise", 8000) { UserSettings.exists("global.deviceName") && Rating.manager !== before }
        val launched = mutableListOf<Int>()
        val key = "device/rating-count-" + AppSettings.appVersion()
        val fake = FakeReviewManager(RuntimeEnvironment.getApplication())
        // Delegates everything to the fake and records the stored count at each launch of the
        // review flow.
        Rating.manager = object : ReviewManager by fake {
            override fun launchReviewFlow(activity: Activity, info: ReviewInfo) =
                fake.launchReviewFlow(activity, info).also { launched += UserSettings.getInt(key) }
        }
        Rating.reviewInfo = fake.requestReviewFlow().result
        // From 3, the first board makes it 4 with no prompt and the second makes 5, which prompts;
        // 95 more calls reach 100 and prompt at 20, 50 and 100.
        UserSettings.setInt(key, 3)
        board()
        assertEquals(emptyList<Int>(), launched)
        val screen = board()
        assertEquals(listOf(5), launched)
        repeat(95) { Rating.showPrompt(screen, screen.findViewById<CoordinatorLayout>(R.id.containerView)) }
        assertEquals(listOf(5, 20, 50, 100), launched)
        // Cleared so that later tests do not see this review info.
        Rating.reviewInfo = null
    }

    @Test
    fun adsShowUntilPremiumIsStored() {
        val ads = TestSupport.start(MainScreen::class.java).findViewById<AdBannerView>(R.id.adView)
        assertEquals(View.VISIBLE, ads.visibility)
        assertEquals(1, ads.childCount)
        // Any stored value counts; the next screen hides the banner and holds no child.
        UserSettings.setString("premium.purchased", "!")
        val banner = board().findViewById<AdBannerView>(R.id.adView)
        assertEquals(View.GONE, banner.visibility)
        assertEquals(0, banner.childCount)
    }
}

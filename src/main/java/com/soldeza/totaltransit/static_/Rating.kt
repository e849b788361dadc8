/*
 * Wraps the Play In-App Review flow. initialise must run first to set manager and fetch a
 * ReviewInfo; showPrompt counts calls per app version and launches the review on selected counts.
 */
package com.soldeza.totaltransit.static_

import android.view.ViewGroup
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.soldeza.totaltransit.ui.BaseActivity

class Rating {
    companion object {
        var reviewInfo: ReviewInfo? = null
        lateinit var manager: ReviewManager

        fun initialise() {
            manager = ReviewManagerFactory.create(AppDelegate.applicationContext())
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task: Task<ReviewInfo?> ->
                if (task.isSuccessful) {
                    // reviewInfo stays null if the request fails, and showPrompt then never
                    // launches a review.
                    reviewInfo = task.result
                }
            }
        }

        fun showPrompt(activity: BaseActivity, containerView: ViewGroup) {
            // The key includes the app version, so the counter restarts with each new version.
            val key = "device/rating-count-" + AppSettings.appVersion()
            val value = UserSettings.getInt(key) + 1
            UserSettings.setInt(key, value)

            // Example: calls 5, 20, 50, 100 and 150 qualify, while call 40 does not. The counter
            // grows even when nothing is shown.
            val approach1 = value == 20
            val approach2 = value == 5
            val approach3 = value % 50 == 0

            val show = approach1 || approach2 || approach3
            if (show && reviewInfo != null) {
                manager.launchReviewFlow(activity, reviewInfo!!)
                    .addOnFailureListener {}
                    .addOnCompleteListener {}
            }
        }
    }
}

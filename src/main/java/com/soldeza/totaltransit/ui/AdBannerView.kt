/*
 * A FrameLayout that holds a single banner ad, shown only when AppSettings.shouldShowAds() allows
 * it. When ads are off it hides itself at construction, and all three public methods return at
 * once. showAdvert creates the AdView, sizes it with getAdSize, adds it as a child and loads a
 * request. pause and resume act on that AdView only after showAdvert has created it.
 */
package com.soldeza.totaltransit.ui

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.soldeza.totaltransit.static_.AppSettings
import android.view.WindowManager

class AdBannerView : FrameLayout {
    /**
     * Null until showAdvert runs; after that it points to the AdView from the latest call.
     */
    private var adView:AdView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Runs for every constructor, so a view inflated from XML is already GONE when ads are
     * disabled.
     */
    init {
        if (!AppSettings.shouldShowAds()) {
            visibility = View.GONE
        }
    }

    /**
     * Converts the container's pixel width to dp for the adaptive banner. For example, an
     * unlaid-out view (width 0) on a 1080 px screen with density 2.625 gives 1080 / 2.625 = 411
     * dp.
     */
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }

    fun pause(){
        if (!AppSettings.shouldShowAds()) {
            return;
        }
        this.adView?.pause();
    }

    fun resume(){
        if (!AppSettings.shouldShowAds()) {
            return;
        }
        this.adView?.resume();
    }

    fun showAdvert(){
        if (!AppSettings.shouldShowAds()) {
            return
        }
        // Overrides any hidden visibility the layout may have set, since ads are allowed here.
        this.visibility = View.VISIBLE
        val adView = AdView(context)
        this.adView = adView;
        // Sized before addView, so the width comes from this container's current layout and falls
        // back to the screen width if it has not been measured yet.
        adView.setAdSize(this.getAdSize())
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        adView.layoutParams = params
        adView.adUnitId = AppSettings.admobUnitID
        this.addView(adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }
}

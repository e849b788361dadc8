/*
 * Shows a summary bubble for a list of service alerts and fades it in and out. refresh fills the
 * inflated layout from the list: it picks a background from the highest severity, uses a shared
 * title for several alerts or the title, time and summary of a single alert, and wires the button
 * to the stored callback. show and hide animate alpha through the view's one ViewPropertyAnimator,
 * and hide sets GONE only once its fade ends. The view stays GONE from construction until refresh
 * gets a non-empty list or show runs.
 */
package com.soldeza.totaltransit.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.ServiceAlert
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.static_.setOnClick

class ServiceAlertBubbleView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {

        // Attaching the layout to this view makes its children part of it, so the findViewById
        // lookups in refresh find them.
        LayoutInflater.from(context).inflate(R.layout.view_service_alert_bubble, this, true)

        orientation = VERTICAL
        visibility = View.GONE
    }
    
    /**
     * Holds the list from the latest refresh; reading it before any refresh throws
     * UninitializedPropertyAccessException.
     */
    lateinit var alerts: List<ServiceAlert>

    lateinit var callback: () -> Unit

    fun ViewPropertyAnimator.onAnimationEnd(continuation: (Animator) -> Unit) {
        this.setListener(object: AnimatorListenerAdapter() {
           override fun onAnimationEnd(animation: Animator) {
               continuation(animation)
           }
        })
    }

    fun refresh(alerts: List<ServiceAlert>, callback: () -> Unit) {
        this.alerts = alerts
        this.callback = callback

        // This early return also keeps maxOf below from throwing on an empty list.
        if (alerts.isEmpty()) {
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE

        // The highest severity across all alerts picks the background: 2 gives amber, 3 gives red,
        // and other values keep the default image. Like the title colour and the posted and
        // summary labels below, it starts from the layout's look, so nothing of an earlier
        // refresh stays.
        findViewById<ImageView>(R.id.backgroundView).setImageResource(R.drawable.servicealert_default)
        findViewById<TextView>(R.id.titleLabel).setTextColor(ContextCompat.getColor(context, R.color.primaryText))
        findViewById<TextView>(R.id.postedLabel).visibility = GONE
        findViewById<TextView>(R.id.descriptionLabel).visibility = GONE
        // For example, severities 1, 3 and 2 give 3, so the red background wins.
        val severity = alerts.maxOf { it.severity }
        if (severity == 2) findViewById<ImageView>(R.id.backgroundView).setImageResource(R.drawable.servicealertbubble_amber)
        if (severity == 3) findViewById<ImageView>(R.id.backgroundView).setImageResource(R.drawable.servicealertbubble_red)

        if (alerts.size > 1) {
            findViewById<TextView>(R.id.titleLabel).text = l10n.text("serviceAlerts_title_multipleAlerts")
        }

        // Only a lone alert sets its own title, red title text at severity 3, time and summary;
        // with several alerts the title stays generic and its colour stays primary, even at
        // severity 3.
        if (alerts.count() == 1) {
            val alert = alerts.first()
            findViewById<TextView>(R.id.titleLabel).text = l10n.text(alert.title)
            if (alert.severity == 3) findViewById<TextView>(R.id.titleLabel).setTextColor(ContextCompat.getColor(context, R.color.statusRed))
            alert.posted?.let {
                findViewById<TextView>(R.id.postedLabel).text = l10n.text("serviceAlerts_posted", l10n.Dates.relativeTime(it.isoTime))
                findViewById<TextView>(R.id.postedLabel).visibility = VISIBLE
            }
            // An update time replaces the posted time in the same label
            alert.updated?.let {
                findViewById<TextView>(R.id.postedLabel).text = l10n.text("serviceAlerts_update", l10n.Dates.relativeTime(it.isoTime))
                findViewById<TextView>(R.id.postedLabel).visibility = VISIBLE
            }

            alert.summary?.let {
                findViewById<TextView>(R.id.descriptionLabel).text = it
                findViewById<TextView>(R.id.descriptionLabel).visibility = VISIBLE
            }
        }

        // The handler reads this.callback at click time, so it runs the callback from the latest
        // refresh.
        findViewById<LinearLayout>(R.id.button).setOnClick {
            this.callback()
        }
    }

    fun show() {
        val duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        // Setting full transparency first makes the fade start from zero even if the view was
        // already visible.
        alpha = 0f
        visibility = View.VISIBLE
        animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null)
    }

    fun hide() {
        val duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(object: AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // GONE is set only after the fade, so the view keeps its space and stays
                        // seen while it fades.
                        visibility = View.GONE
                    }
                })
    }

}

/*
 * Renders service alerts as a table row, filling the same layout fields as the bubble view but
 * with table-row backgrounds for amber and red. refresh stores the list and callback and hides the
 * row for an empty list. Otherwise it resets and then fills the background, title, time label and
 * summary, and points the button at the stored callback. The row has no fade methods, so only
 * refresh shows or hides it.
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

class ServiceAlertTableRowView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {

        // Inflating into this view with attach set to true makes the row's fields children that
        // findViewById can reach.
        LayoutInflater.from(context).inflate(R.layout.tablerow_servicealert, this, true)

        orientation = VERTICAL
        // The row stays hidden until refresh receives at least one alert.
        visibility = View.GONE
    }
    
    lateinit var alerts: List<ServiceAlert>

    /**
     * Reading this before the first refresh throws UninitializedPropertyAccessException, since it
     * is lateinit.
     */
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

        // Returning here keeps maxOf from throwing NoSuchElementException on an empty list, and
        // leaves the old field contents in place while the row is hidden.
        if (alerts.isEmpty()) {
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE

        // The most severe alert sets the background: 2 is amber, 3 is red, and any other value
        // keeps the default image. Like the title colour and the posted and summary labels below,
        // it starts from the layout's look, so nothing of an earlier refresh stays.
        findViewById<ImageView>(R.id.backgroundView).setImageResource(R.drawable.servicealert_default)
        findViewById<TextView>(R.id.titleLabel).setTextColor(ContextCompat.getColor(context, R.color.primaryText))
        findViewById<TextView>(R.id.postedLabel).visibility = GONE
        findViewById<TextView>(R.id.descriptionLabel).visibility = GONE
        // For example, with severities 2 and 1 the maximum is 2, so the amber row background is
        // used.
        val severity = alerts.maxOf { it.severity }
        if (severity == 2) findViewById<ImageView>(R.id.backgroundView).setImageResource(R.drawable.servicealert_tablerow_amber)
        if (severity == 3) findViewById<ImageView>(R.id.backgroundView).setImageResource(R.drawable.servicealert_tablerow_red)

        if (alerts.size > 1) {
            findViewById<TextView>(R.id.titleLabel).text = l10n.text("serviceAlerts_title_multipleAlerts")
        }

        // A lone alert supplies its own title, so the red title colour for severity 3 only ever
        // applies when there is exactly one alert.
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

        // The click handler reads this.callback when clicked, so the callback from the newest
        // refresh runs.
        findViewById<LinearLayout>(R.id.button).setOnClick {
            this.callback()
        }
    }

}

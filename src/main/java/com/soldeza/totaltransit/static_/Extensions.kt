package com.soldeza.totaltransit.static_

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View

//
// Return activity or null.
//
val View.activity: Activity?
    get() {

        var context = context
        // A view's context may be a wrapper around the activity, so the chain is unwrapped until
        // an activity or a non-wrapper context is reached.
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }

        return null
    }

//
// Run action when the view is clicked.
//
fun View.setOnClick(action: () -> Unit) {
    setOnClickListener { action() }
}

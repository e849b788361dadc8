// Stand-in for Anko (org.jetbrains.anko, not served): the alert dialog helper the screens call.
// Context.alert(message, title) { positiveButton(...) { } }.show() builds and shows an AndroidX
// AppCompat AlertDialog; `init` runs with the builder as its receiver, as in Anko.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

class AlertBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    internal fun texts(message: CharSequence, title: CharSequence?) {
        builder.setMessage(message)
        if (title != null) {
            builder.setTitle(title)
        }
    }

    fun positiveButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog {
        return builder.show()
    }
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder {
    val builder = AlertBuilder(this)
    builder.texts(message, title)
    if (init != null) {
        builder.init()
    }
    return builder
}

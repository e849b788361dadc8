// Stand-in for Anko (org.jetbrains.anko, not served): the e-mail and share intents the screens
// call. Each answers false when no app takes the intent.
package org.jetbrains.anko

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

/**
 * Unlike Anko, which checks resolveActivity before starting the intent, this calls startActivity
 * directly and answers false only on ActivityNotFoundException.
 */
fun Context.email(email: String, subject: String = "", text: String = ""): Boolean {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
    if (subject.isNotEmpty()) {
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    }
    if (text.isNotEmpty()) {
        intent.putExtra(Intent.EXTRA_TEXT, text)
    }
    return try {
        startActivity(intent)
        true
    } catch (ex: ActivityNotFoundException) {
        false
    }
}

fun Context.share(text: String, subject: String = ""): Boolean {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, text)
    return try {
        startActivity(Intent.createChooser(intent, null))
        true
    } catch (ex: ActivityNotFoundException) {
        false
    }
}

fun Fragment.share(text: String, subject: String = ""): Boolean = requireActivity().share(text, subject)

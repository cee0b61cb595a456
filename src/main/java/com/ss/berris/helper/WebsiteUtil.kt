/*
 * Starts external screens from any context: browser views, mail drafts and arbitrary intents. It
 * also checks and shortens URLs. Every launch passes through open, which hides launch failures
 * behind a Boolean.
 */
package com.ss.berris.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Patterns

object WebsiteUtil {

    @JvmStatic
    fun start(context: Context, url: String) {
        // Uri.parse does not check the URL, and the Boolean from open is dropped, so a link
        // nothing can open fails silently.
        open(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    @JvmStatic
    fun sendEmail(context: Context?, to: String, subject: String, body: String) {
        if (context == null) return
        // The address goes both in the mailto URI and in EXTRA_EMAIL, which takes an array even
        // for one recipient.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        open(context, intent)
    }

    /**
     * Only the trimmed text is matched, so surrounding spaces are allowed; blank text is rejected
     * before matching.
     */
    @JvmStatic
    fun isUrl(text: String): Boolean = text.isNotBlank() && Patterns.WEB_URL.matcher(text.trim()).matches()

    /**
     * Host without scheme and "www.", e.g. "https://www.google.com/search?q=" gives "google.com".
     */
    @JvmStatic
    fun getSimpleHostFromUrl(url: String): String {
        val trimmed = url.trim()
        val full = if (trimmed.contains("://")) trimmed else "http://$trimmed"
        val host = Uri.parse(full).host ?: trimmed
        return host.removePrefix("www.")
    }

    /** Starts the intent, in a new task outside an activity; false when nothing can open it. */
    @JvmStatic
    fun open(context: Context, intent: Intent): Boolean {
        // The flag is added to the caller's own Intent object, and a context outside an Activity
        // needs it to start an activity.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}

package com.raltalor.purple.android.util.intent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Starting activities from the app's screens.
 */
object IntentUtils {

    /** Starts the activity the [intent] names, from [activity]. */
    @JvmStatic
    fun startActivity(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
    }

    /** Opens the URL with the app the system picks for it; nothing happens without an activity or such an app. */
    @JvmStatic
    fun openUrl(activity: Activity?, url: String) {
        try {
            // A null activity skips the start; ActivityNotFoundException means no installed app
            // handles a VIEW of the URL.
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // no app handles the URL
        }
    }

    /** As [openUrl], with the intent's [flags] (e.g. a new task). */
    @JvmStatic
    fun openExternalUrl(activity: Activity?, url: String, vararg flags: Int) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Each flag is added on top of any the intent already has.
        flags.forEach { intent.addFlags(it) }
        try {
            activity?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // no app handles the URL
        }
    }
}

package com.raltalor.purple.android.util.intent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import mu.KotlinLogging

/**
 * Starting activities from the app's screens.
 */
object IntentUtils {

    /** Starts the activity the [intent] names, from [activity]. */
    @JvmStatic
    fun startActivity(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
    }

    /** Opens the URL in the app that shows it (the browser), with the intent's [flags]. */
    @JvmStatic
    fun openExternalUrl(activity: Activity?, url: String, vararg flags: Int) {
        if (activity == null) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        flags.forEach { intent.addFlags(it) }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            logger.warn("No app to open {}", url)
        }
    }

    private val logger = KotlinLogging.logger {}
}

package com.raltalor.purple.android.utils.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import mu.KLogging

/**
 * Opens URLs outside the app: in a Custom Tab or in the user's browser.
 */
object BrowserUtils : KLogging() {

    /** Opens the URL in a Custom Tab with the given share state (CustomTabsIntent.SHARE_STATE_*). */
    @JvmStatic
    fun openInCustomTab(activity: Activity, url: String, shareState: Int) {
        // launchUrl throws ActivityNotFoundException when no app handles the URL; unlike
        // openExternally, this does not catch it.
        CustomTabsIntent.Builder()
            .setShareState(shareState)
            .build()
            .launchUrl(activity, Uri.parse(url))
    }

    /** Hands the URL to the app the system picks for it, usually the browser. */
    @JvmStatic
    fun openExternally(activity: Activity, url: String?) {
        // A null URL does nothing; a URL no app can open is logged, not thrown.
        if (url == null) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            logger.warn("No app to open {}", url)
        }
    }
}

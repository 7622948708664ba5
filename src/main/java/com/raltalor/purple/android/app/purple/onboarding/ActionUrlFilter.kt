package com.raltalor.purple.android.app.purple.onboarding

import com.raltalor.purple.android.app.ActionUrlHandler
import com.raltalor.purple.android.app.ActionUrlManager
import mu.KLogging

/**
 * The action URL manager the onboarding page talks to: it keeps the page from navigating the kiosk
 * (purple://kiosk/...) beneath the onboarding and hands every other action URL to the app's manager.
 */
class ActionUrlFilter(private val actionUrlManager: ActionUrlManager) : ActionUrlManager {

    override fun handleActionUrl(url: String): Boolean {
        if (url.startsWith(KIOSK_URL_PREFIX, ignoreCase = true)) {
            logger.debug(FilteredUrlLog(url))
            // True reports the URL as handled, so no other handler opens it.
            return true
        }
        return actionUrlManager.handleActionUrl(url)
    }

    override fun addActionUrlHandler(handler: ActionUrlHandler) = actionUrlManager.addActionUrlHandler(handler)

    override fun removeActionUrlHandler(handler: ActionUrlHandler) = actionUrlManager.removeActionUrlHandler(handler)

    companion object : KLogging() {
        private const val KIOSK_URL_PREFIX = "purple://kiosk"
    }
}

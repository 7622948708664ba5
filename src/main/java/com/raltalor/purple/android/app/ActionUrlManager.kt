package com.raltalor.purple.android.app

/**
 * Dispatches the app's action URLs (purple:// and web links) to the registered handlers.
 */
interface ActionUrlManager {

    /** Hands the URL to the handlers, newest first, until one takes it; false if none did. */
    fun handleActionUrl(url: String): Boolean

    fun addActionUrlHandler(handler: ActionUrlHandler)

    fun removeActionUrlHandler(handler: ActionUrlHandler)
}

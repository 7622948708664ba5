package com.raltalor.purple.android.app

/**
 * Handles the action URLs it knows; returns true when it took the URL.
 */
interface ActionUrlHandler {
    fun handleActionUrl(actionUrl: ActionUrl): Boolean
}

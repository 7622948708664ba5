package com.raltalor.purple.android.app

import androidx.fragment.app.DialogFragment

/**
 * Handles the action URLs it knows; returns true when it took the URL.
 */
interface ActionUrlHandler {
    /**
     * Returning true stops the manager from asking any further handler.
     */
    fun handleActionUrl(actionUrl: ActionUrl): Boolean

    /** A dialog shown for a handler's task was closed with [resultCode] (0: cancelled). */
    fun onDialogFragmentResult(fragment: DialogFragment, resultCode: Int) {}
}

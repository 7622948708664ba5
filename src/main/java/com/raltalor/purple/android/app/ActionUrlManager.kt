package com.raltalor.purple.android.app

import androidx.fragment.app.DialogFragment

/**
 * Dispatches the app's action URLs (purple:// and web links) to the registered handlers.
 */
interface ActionUrlManager {

    /** Hands the URL to the handlers, newest first, until one takes it; false if none did. */
    fun handleActionUrl(url: String): Boolean

    /**
     * The handler added last is asked first.
     */
    fun addActionUrlHandler(handler: ActionUrlHandler)

    /**
     * A removed handler gets no further URLs or dialog results.
     */
    fun removeActionUrlHandler(handler: ActionUrlHandler)

    /** Tells the handlers that a dialog shown for one of their tasks was closed with [resultCode]. */
    fun onDialogFragmentResult(fragment: DialogFragment, resultCode: Int) {}
}

package com.raltalor.purple.android.app

import android.net.Uri

/**
 * An action URL being dispatched to the [ActionUrlHandler]s.
 */
class ActionUrl(val uri: Uri) {
    /**
     * Logs and messages show the URL's own text.
     */
    override fun toString(): String = uri.toString()
}

/*
 * Wraps a plain-text ACTION_SEND intent carrying the given text in an untitled system chooser.
 */
package com.raltalor.purple.android.presenter.storytelling.sharing

import android.app.Activity
import android.content.Intent

/** The share sheet for a text. */
object ShareIntents {
    /**
     * Static for Java callers.
     */
    @JvmStatic
    fun create(text: String, activity: Activity): Intent =
        Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)
}

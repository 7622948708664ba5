package com.raltalor.purple.android.app.logging

import android.util.Log

/**
 * The app's plain error log, for code that logs without a logger of its own.
 */
object Logger {

    private const val TAG = "Purple"

    @JvmStatic
    fun error(message: String, t: Throwable) {
        // All messages share the tag "Purple", so logcat can be filtered by it.
        Log.e(TAG, message, t)
    }
}

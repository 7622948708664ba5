package com.raltalor.purple.android.utils

/**
 * A screen with its own toolbar that can be closed, e.g. by the web view it shows when the page
 * has navigated the app elsewhere.
 */
interface ToolbarProvider {
    fun close()
}

package com.raltalor.purple.android.util

import com.raltalor.purple.android.app.ScreenConfig

/** A screen that tells the host activity how to show its bars; null for the activity's own. */
interface ToolbarProvider {
    /**
     * Null keeps the activity's own bar configuration.
     */
    fun getScreenConfig(): ScreenConfig?
}

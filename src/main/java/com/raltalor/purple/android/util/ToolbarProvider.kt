package com.raltalor.purple.android.util

import com.raltalor.purple.android.app.ScreenConfig

/** A screen that tells the host activity how to show its bars; null leaves them as they are. */
interface ToolbarProvider {
    fun getScreenConfig(): ScreenConfig?
}

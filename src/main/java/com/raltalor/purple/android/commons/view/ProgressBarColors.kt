package com.raltalor.purple.android.commons.view

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

/**
 * Colours of the app's progress indicators.
 */
object ProgressBarColors {
    /** Tints the bar (its indeterminate and progress drawables) with the colour resource. */
    @JvmStatic
    fun setProgressColor(progressBar: ProgressBar, colorRes: Int) {
        // The colour resolves against the bar's own context, so a themed colour follows that
        // context's theme.
        val color = ColorStateList.valueOf(ContextCompat.getColor(progressBar.context, colorRes))
        progressBar.indeterminateTintList = color
        // Both drawables get the same tint, so the indeterminate and determinate states look
        // alike.
        progressBar.progressTintList = color
    }
}

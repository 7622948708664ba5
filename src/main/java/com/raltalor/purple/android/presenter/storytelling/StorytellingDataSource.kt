package com.raltalor.purple.android.presenter.storytelling

import android.graphics.Bitmap
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.component.BaseActivityCallbacks
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue

/**
 * What the page reader tells of what it shows: a screenshot of the current page, its content and
 * the issue.
 */
interface StorytellingDataSource {
    /**
     * Each of these may suspend and may return null, so callers must handle a missing screenshot,
     * content or issue.
     */
    suspend fun getScreenshotOfCurrentPage(): Bitmap?
    suspend fun getContent(): Content?
    suspend fun getIssue(): KioskIssue?

    /** The content presenter showing the issue. */
    fun getAppComponent(): BaseActivityCallbacks
}

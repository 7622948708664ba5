package com.raltalor.purple.android.presenter.storytelling

/**
 * The reader moved to the issue (or page) at [position].
 */
data class PageEvent(val position: Int)

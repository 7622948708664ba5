package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.commons.bundle.ContentBundle

/**
 * What one issue's page reader shows and offers: the content, whether it is a preview, and its
 * sharing and bookmark options.
 */
data class IssuePagerConfiguration(
    val contentId: String,
    val contentName: String,
    val issueId: String,
    val contentBundle: ContentBundle,
    val isPreview: Boolean,
    val isSharingEnabled: Boolean,
    val isContentShareIconEnabled: Boolean,
    val isForceContentSharingEnabled: Boolean,
    val isPageSharingEnabled: Boolean,
    val isBookmarksEnabled: Boolean,
    val isBookmarkMenuEnabled: Boolean
)

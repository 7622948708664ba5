package com.raltalor.purple.android.presenter.storytelling.toc

import com.raltalor.purple.android.kiosk.purple.model.TocStyle

/**
 * How the reader's table of contents shows for an issue: its style, its bookmarks toggle (hidden or
 * disabled) and whether the menu has its button.
 */
data class TocConfiguration(
    val tocStyle: TocStyle,
    val isToggleBookmarksHidden: Boolean,
    val isToggleBookmarksDisabled: Boolean,
    val isTocButtonEnabled: Boolean
)

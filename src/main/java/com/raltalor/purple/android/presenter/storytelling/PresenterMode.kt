package com.raltalor.purple.android.presenter.storytelling

/**
 * What the reader shows: whole issues, or single articles.
 */
enum class PresenterMode {
    /**
     * The only mode PresenterActivityModule provides.
     */
    ISSUES,
    ARTICLES
}

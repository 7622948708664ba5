package com.raltalor.purple.android.component

/**
 * Creates the content presenter of a type ("EXTRA_CONTENT_PRESENTER"), or of its default type.
 */
interface ContentPresenterProvider {
    fun getDefaultPresenterType(): String
    /**
     * Types are named the way BaseActivityCallbacks.getPresenterName returns them.
     */
    fun createPresenter(contentPresenterType: String): BaseActivityCallbacks
}

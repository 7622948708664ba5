package com.raltalor.purple.android.presenter.storytelling

/**
 * A content presenter that shows its content through the reader's components.
 */
interface PresenterComponentCallbacks {
    /**
     * The component the reader's screens are injected from.
     */
    fun component(): PresenterComponent
}

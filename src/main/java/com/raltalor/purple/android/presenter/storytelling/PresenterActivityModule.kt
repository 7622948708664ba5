package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.component.PresenterActivity

/**
 * What the reader's activity gives its screens: the activity's services and the reader's mode.
 */
class PresenterActivityModule(val presenterActivity: PresenterActivity) {

    /** The reader shows whole issues. */
    fun presenterMode(): PresenterMode = PresenterMode.ISSUES
}

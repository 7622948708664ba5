package com.raltalor.purple.android.presenter.storytelling

/**
 * Hears requests to change the content shown: to go to a page of the issue.
 */
interface ContentChangeListener {
    fun goToPage(pageIndex: Int)
}

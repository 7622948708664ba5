package com.raltalor.purple.android.presenter.storytelling

/**
 * The page reader as its view model and the storytelling engine drive it: shows the content,
 * hears that the issue's end was reached or a purchase ended, goes to a page.
 */
interface StorytellingView {
    fun showContent()
    fun onIssueEndReached()
    fun goToPage(pageIndex: Int)
    /**
     * Tells the view how a purchase ended; false when nothing was bought.
     */
    fun onPurchaseResult(purchased: Boolean)
}

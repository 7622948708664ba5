package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.storytellingengine.android.widget.action.StorytellingAction

/**
 * The host of the reader's pages: told when a page is attached, when a page comes into view, and
 * of the actions the pages' widgets fire.
 */
interface PageFragmentListener {
    fun onPageFragmentAttached(fragment: StorytellingPageFragment)
    /**
     * Called only when a page comes into view, not on every visibility check.
     */
    fun onPageFragmentChanged(fragment: StorytellingPageFragment)
    fun onStorytellingAction(storytellingAction: StorytellingAction)
}

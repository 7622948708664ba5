package com.raltalor.purple.android.di

import com.raltalor.purple.android.app.BookmarkStore
import com.raltalor.purple.android.presenter.storytelling.v2.SharingManager

/**
 * What the reader's components depend on, as the reader's component graph hands it on: the app's
 * services that the reader takes from the app's component.
 */
interface PresenterDependencies {
    /**
     * The reader's component reads these app services from here.
     */
    fun bookmarkStore(): BookmarkStore
    fun sharingManager(): SharingManager
}

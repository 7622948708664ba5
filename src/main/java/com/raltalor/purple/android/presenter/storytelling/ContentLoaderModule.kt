/*
 * Dagger module for one issue in the reader, built with that issue's content id and name. It
 * provides a factory for the loading presenter and the info of the installed content.
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.app.BookmarkStore
import com.raltalor.purple.android.app.purple.bundle.ContentBundleLoader
import com.raltalor.purple.android.component.PresenterTracking
import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService
import com.raltalor.purple.android.kiosk.purple.model.IssueIdentifier
import dagger.Module
import dagger.Provides

/**
 * What one issue's screens in the reader share: its loading presenter (which starts loading when it
 * is made) and its installed content.
 */
@Module
class ContentLoaderModule(private val contentId: String, private val contentName: String) {

    /**
     * Each call of the factory makes a new presenter, with its issue identifier derived from
     * contentId, and calls load() on it at once. Callers therefore always receive a presenter that
     * is already loading.
     */
    @Provides
    fun storytellingPresenterFactory(
        presenterMode: PresenterMode,
        issueContentManager: IssueContentManager,
        bookmarkStore: BookmarkStore,
        presenterTracking: PresenterTracking,
        downloadableIssueService: DownloadableIssueService
    ): ViewModelFactory<StorytellingPresenter> = ViewModelFactory {
        StorytellingPresenter(
            presenterMode, ContentBundleLoader(), issueContentManager, bookmarkStore, presenterTracking,
            downloadableIssueService, IssueIdentifier.fromContentId(contentId), contentId, contentName
        ).apply { load() }
    }

    /**
     * Throws IllegalStateException, with the content id in its message, when the manager has no
     * info for that id. A graph for an issue that is not installed therefore cannot provide
     * ContentInfo.
     */
    @Provides
    fun contentInfo(issueContentManager: IssueContentManager): ContentInfo =
        checkNotNull(issueContentManager.getContentInfo(contentId)) { "Content $contentId is not installed" }
}

/*
 * Fetches the issue by the configured id on the io scheduler when built and exposes it as a view
 * state. The fragment asks it for the bookmark state of a page and for bookmark changes. Each
 * finished change is sent on notifications. Bookmark reads and writes run on the io scheduler
 * against the BookmarkManager, keyed by the configured issue id and the page index.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.graphics.Bitmap
import com.raltalor.purple.android.BasePresenter
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.localizedString
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.presenter.storytelling.toc.TocConfiguration
import com.raltalor.purple.storytellingengine.android.StorytellingState
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * One issue's page reader: loads the issue, tells whether pages are bookmarked and adds or removes
 * their bookmarks, announcing each change.
 */
class IssuePagerFragmentViewModel(
    val issuePagerConfiguration: IssuePagerConfiguration,
    private val tocConfiguration: TocConfiguration,
    downloadableIssueService: DownloadableIssueService,
    private val bookmarkManager: BookmarkManager
) : BasePresenter() {

    /**
     * Replays the latest state to new subscribers, beginning with Loading until the fetch
     * finishes.
     */
    private val state = BehaviorSubject.createDefault<ViewState>(ViewState.Loading)

    /**
     * A publish subject, so a notification reaches only those subscribed when it is sent; nothing
     * is replayed.
     */
    private val notificationSubject = PublishSubject.create<Notification>()

    val viewState: Observable<ViewState> = state.hide()

    val notifications: Observable<Notification> = notificationSubject.hide()

    init {
        // An empty result fails at toSingle and, like any fetch error, ends in the Error state.
        createDisposable() += downloadableIssueService.fetchIssueById(issuePagerConfiguration.issueId)
            .toSingle()
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = { state.onNext(ViewState.Loaded(it, tocConfiguration)) },
                onError = { state.onNext(ViewState.Error(it)) }
            )
    }

    /** The bookmarks of the page, while bookmarks are enabled and the issue is not a preview. */
    fun getBookmarkState(content: Content): Observable<BookmarkState> {
        // Checked on each call: with bookmarks off, or in a preview, a single Unavailable is
        // emitted and the bookmark manager is never asked.
        if (!issuePagerConfiguration.isBookmarksEnabled || issuePagerConfiguration.isPreview) {
            return Observable.just(BookmarkState.Unavailable)
        }
        // Emits Loading first, then one Loaded with the page's bookmarks for each list the manager
        // reports.
        return bookmarkManager.observeBookmarksForPage(issuePagerConfiguration.issueId, content.pageIndex)
            .toObservable()
            .map<BookmarkState> { BookmarkState.Loaded(it) }
            .startWith(BookmarkState.Loading)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Bookmarks the page (with its screenshot and the reading position), or, when toggling a page
     * that has bookmarks, removes them.
     */
    fun updateBookmark(issue: KioskIssue, page: Content?, screenshot: Bitmap?, action: BookmarkAction, storytellingState: StorytellingState) {
        // Without a page, nothing is saved or removed and no notification is sent.
        page ?: return
        val issueId = issuePagerConfiguration.issueId
        createDisposable() += Single.fromCallable {
            // Reads the current bookmarks once, blocking the io thread. A source that ends without
            // a list counts as no bookmarks.
            val existing = bookmarkManager.observeBookmarksForPage(issueId, page.pageIndex).blockingFirst(emptyList())
            // Example: TOGGLE on a page with two bookmarks deletes both and sends BookmarkRemoved,
            // while ADD_ALWAYS on the same page saves a third and sends BookmarkAdded.
            if (action == BookmarkAction.TOGGLE && existing.isNotEmpty()) {
                bookmarkManager.deleteBookmarksForPage(issueId, page.pageIndex)
                Notification.BookmarkRemoved
            } else {
                // The screenshot may be null and is passed on as given.
                bookmarkManager.saveBookmarkWithThumbnail(createBookmark(issue, page, storytellingState), screenshot)
                Notification.BookmarkAdded
            }
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(onSuccess = notificationSubject::onNext, onError = notificationSubject::onError)
    }

    /**
     * The storytelling engine's calls on the reader (content shown, end of the issue reached, back
     * pressed): the reader's state does not change with them, the fragment tracks the end itself.
     */
    fun showContent() = Unit

    fun onIssueEndReached() = Unit

    fun onBackPressed() = Unit

    /**
     * Sharing is enabled on the bookmark only when the page has sharing settings. The issue id
     * comes from the configuration, not from the issue object.
     */
    private fun createBookmark(issue: KioskIssue, page: Content, storytellingState: StorytellingState): Bookmark =
        bookmarkManager.createEmptyBookmark().apply {
            issueId = issuePagerConfiguration.issueId
            contentName = issue.contentName
            title = page.titles.localizedString
            this.page = page.pageIndex
            pageId = page.id
            pageAlias = page.alias
            state = storytellingState.serializedState
            isSharingEnabled = page.sharing != null
        }

    sealed class ViewState {
        object Loading : ViewState()
        /**
         * Carries the table-of-contents setup alongside the fetched issue.
         */
        data class Loaded(val issue: KioskIssue, val tocConfiguration: TocConfiguration) : ViewState()
        data class Error(val throwable: Throwable) : ViewState()
    }

    enum class Notification { BookmarkAdded, BookmarkRemoved }

    /**
     * ADD_ALWAYS saves a new bookmark even when the page already has some; TOGGLE removes the
     * existing ones instead when there are any.
     */
    enum class BookmarkAction { ADD_ALWAYS, TOGGLE }

    sealed class BookmarkState {
        object Pending : BookmarkState()
        object Loading : BookmarkState()
        object Unavailable : BookmarkState()
        data class Loaded(val bookmarks: List<Bookmark>) : BookmarkState()
    }
}

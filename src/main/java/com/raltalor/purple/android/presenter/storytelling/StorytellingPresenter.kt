/*
 * Drives a storytelling screen through one stream of ViewState values, starting at Loading. load
 * fetches the kiosk issue by issueId and registers it with the content manager. It then follows
 * the issue's install state, and handleIssueState turns each change into a view state. The first
 * installed state seen while Loading starts loading the content bundle. All writes go through the
 * serialized subject, while the current state is read from the underlying BehaviorSubject.
 * updateStorytellingState saves reader progress as a bookmark under contentId, only in ISSUES
 * mode.
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.BasePresenter
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.app.BookmarkStore
import com.raltalor.purple.android.app.purple.bundle.ContentBundleLoader
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.issues.IssueState
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.presenter.storytelling.tracking.event.model.ContentLoadErrorEvent
import com.raltalor.purple.android.component.PresenterTracking
import com.raltalor.purple.android.util.lang.validate
import com.raltalor.purple.android.util.rx.subject.set
import com.raltalor.purple.storytellingengine.android.StorytellingState
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import mu.KLogging

class StorytellingPresenter(
    private val presenterMode: PresenterMode,
    private val contentBundleLoader: ContentBundleLoader,
    private val issueContentManager: IssueContentManager,
    private val softBookmarkManager: BookmarkStore,
    private val presenterTrackingService: PresenterTracking,
    private val downloadableIssueService: DownloadableIssueService,
    private val issueId: String,
    private val contentId: String,
    private val contentName: String
) : BasePresenter() {

    /**
     * Keeps the latest state, so a new subscriber to viewState gets it at once; handleIssueState
     * also reads its value back.
     */
    private val _viewState: BehaviorSubject<ViewState> = BehaviorSubject.createDefault<ViewState>(ViewState.Loading)

    /**
     * A thread-safe wrapper over _viewState; every state change in this class goes through it,
     * since some are pushed from io threads.
     */
    private val _serializedState: Subject<ViewState> = _viewState.toSerialized()

    /**
     * hide stops callers from casting back to a Subject and pushing states themselves.
     */
    val viewState: Observable<ViewState> = _serializedState.hide()


    //region public methods

    fun load() {
        // Resets to Loading so that, on a retry, handleIssueState's Loading check lets an
        // installed issue open its content again.
        _serializedState.set(ViewState.Loading)

        val disposable = createDisposable()

        // The issue is registered before its state is observed. andThen re-emits the issue so the
        // next step has its contentId and version, and each state is paired with the issue for
        // handleIssueState.
        val issueStates = loadIssue()
            .flatMap { issue ->
                issueContentManager.addIssue(issue)
                    .subscribeOn(Schedulers.io())
                    .andThen(Single.just(issue))
            }
            .flatMapObservable { issue ->
                issueContentManager.observeIssueState(issue.contentId, issue.version).map { issueState -> issue to issueState }
            }
            .observeOn(AndroidSchedulers.mainThread())

        // A failure in fetching, registering or observing ends this stream: it is logged, tracked
        // as a content load error and shown as Error.
        disposable += issueStates.subscribeBy(onError = {
            logger.error(it) { "Error loading: ${it.message}" }
            presenterTrackingService.trackEvent(ContentLoadErrorEvent(contentId, contentName))
            _serializedState.set(ViewState.Error(it))
        }, onNext = { (issue, issueState) ->
            handleIssueState(issue, issueState)
        })
    }

    fun updateStorytellingState(storytellingState: StorytellingState) {
        when (presenterMode) {
            PresenterMode.ISSUES -> {
                try {
                    // Stores the engine's serialized state under contentId; an exception is logged
                    // and swallowed, so the reader keeps going.
                    softBookmarkManager.saveBookmark(contentId, storytellingState.serializedState)
                    softBookmarkManager.loadBookmark(contentId).subscribe()
                } catch (e: Exception) {
                    logger.error(e) { "Could not serialize state: ${e.message}" }
                }
            }
            else -> {
            }
        }
    }

    //endregion

    //region private methods

    private fun loadIssue(): Single<KioskIssue> {
        return downloadableIssueService.fetchIssueById(issueId)
            .subscribeOn(Schedulers.io())
            .toSingle()
    }

    /**
     * Maps each install state to a view state. For example, NOT_INSTALLED shows IssueNotIndexed,
     * INDEXING moves back to Loading, and a later COMPLETELY_INSTALLED, arriving while Loading,
     * opens the content.
     */
    private fun handleIssueState(issue: KioskIssue, issueState: IssueState) {
        logger.debug { "handleIssueState[${issue.id}] -> $issueState" }

        when (issueState.installState) {
            IssueInstallState.NOT_INSTALLED, IssueInstallState.INDEXING_FAILED -> {
                _serializedState.set(ViewState.IssueNotIndexed(issue))
            }
            // addIssue runs fire-and-forget: errors are dropped and the subscription is not kept.
            IssueInstallState.INDEXING_QUEUED -> {
                // Trigger indexing of the issue in the background
                issueContentManager.addIssue(issue)
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete()
                    .subscribe()
                _serializedState.set(ViewState.Loading)
            }
            IssueInstallState.INDEXING -> {
                _serializedState.set(ViewState.Loading)
            }
            IssueInstallState.INCOMPLETE, IssueInstallState.PARTIALLY_INSTALLED, IssueInstallState.COMPLETELY_INSTALLED -> {
                val currentState = _viewState.value
                logger.info { "handleIssueState -> currently $currentState" }
                // Only Loading starts showIssueContent, so repeated installed emissions, such as
                // PARTIALLY_INSTALLED then COMPLETELY_INSTALLED, load the bundle once. The second
                // sees LoadingContent or Loaded and is ignored.
                when (currentState) {
                    is ViewState.Loading -> {
                        showIssueContent(issue)
                    }
                    else -> {
                        logger.info { "handleIssueState -> ignored $currentState" }
                    }
                }
            }
            // This is set as an ordinary Error state rather than raised as a stream error, so the
            // issue-state subscription keeps running.
            IssueInstallState.TEMPORARILY_UNAVAILABLE -> {
                _serializedState.set(ViewState.Error(Exception("Issue temporarily not available")))
            }
        }.validate()
    }

    private fun loadContentBundle(contentProvider: ContentInfo): Single<ContentBundle> {
        return contentBundleLoader.load(contentProvider)
            .subscribeOn(Schedulers.io())
    }

    /**
     * LoadingContent is set first, which also makes handleIssueState ignore further installed
     * states while the bundle loads.
     */
    private fun showIssueContent(issue: KioskIssue) {
        _serializedState.set(ViewState.LoadingContent)

        // Throws if the content manager has no info for the issue's contentId.
        val contentProvider = issueContentManager.getContentInfo(issue.contentId)!!

        val disposable = createDisposable()

        val contentBundleSingle = loadContentBundle(contentProvider)

        // The result arrives on an io thread without a switch to main, which the serialized
        // subject allows. Success becomes Loaded, and failure goes through onError.
        disposable += contentBundleSingle.subscribeBy(::onError) { contentBundle ->
            _serializedState.set(ViewState.Loaded(issue, contentBundle))
        }
    }

    /**
     * Logs the failure and shows it as Error.
     */
    private fun onError(throwable: Throwable) {
        logger.error(throwable) { "onError -> $throwable" }
        _serializedState.set(ViewState.Error(throwable))
    }

    //endregion

    //region inner classes

    sealed class ViewState {
        /**
         * toString returns the plain class name, which keeps the log lines in handleIssueState
         * readable.
         */
        object Loading : ViewState() {
            override fun toString(): String {
                return Loading::class.java.simpleName
            }
        }

        object LoadingContent : ViewState() {
            override fun toString(): String {
                return LoadingContent::class.java.simpleName
            }
        }

        data class Loaded(val issue: KioskIssue, val contentBundle: ContentBundle) : ViewState()

        /**
         * Shown for NOT_INSTALLED and INDEXING_FAILED.
         */
        data class IssueNotIndexed(val issue: KioskIssue) : ViewState()

        data class Error(val throwable: Throwable) : ViewState()
    }

    //endregion

    companion object : KLogging()

}

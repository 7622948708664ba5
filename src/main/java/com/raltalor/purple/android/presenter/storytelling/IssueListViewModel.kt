/*
 * Loads the given issue ids once, on the io scheduler, when the view model is built. It publishes
 * the result as a view state that starts as Loading. A failed load is logged and still ends in
 * Loaded.
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.BasePresenter
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import io.reactivex.Observable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import mu.KLogging

/**
 * The issues the reader was opened with, loaded from the kiosk; [initialIssueId] is the one shown
 * first. Issues that cannot be loaded leave an empty list.
 */
class IssueListViewModel(
    downloadableIssueService: DownloadableIssueService,
    issueIds: List<String>,
    private val initialIssueId: String?
) : BasePresenter() {

    /**
     * Starts at Loading, so each subscriber gets a state at once, and replays the latest state
     * after the load.
     */
    private val state = BehaviorSubject.createDefault<ViewState>(ViewState.Loading)

    /**
     * hide() keeps subscribers from pushing states into the subject.
     */
    val viewState: Observable<ViewState> = state.hide()

    init {
        createDisposable() += downloadableIssueService.loadIssuesByIds(issueIds)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = { state.onNext(ViewState.Loaded(it, initialIssueId)) },
                onError = {
                    logger.warn(it) { "Could not load the issues $issueIds" }
                    state.onNext(ViewState.Loaded(emptyList(), initialIssueId))
                }
            )
    }

    sealed class ViewState {
        object Loading : ViewState()
        object Empty : ViewState()
        /**
         * initialIssueId is passed on unchanged; it may be null, or an id that is not among the
         * loaded issues.
         */
        data class Loaded(val issues: List<KioskIssue>, val initialIssueId: String?) : ViewState()
    }

    companion object : KLogging()
}

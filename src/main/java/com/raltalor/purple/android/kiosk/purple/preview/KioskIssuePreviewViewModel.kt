package com.raltalor.purple.android.kiosk.purple.preview

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.app.purple.bundle.ContentBundleLoader
import com.raltalor.purple.android.app.purple.kiosk.KioskApp
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.commons.bundle.Navigation
import com.raltalor.purple.android.commons.bundle.navigation
import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * What the issue preview screen shows for the issue its arguments name ("ARG_ISSUE_ID"): the
 * pages of the issue's preview issue (a paid issue) or of the issue itself (a free one) once that
 * content is installed, the issue waiting for its preview's download before, the issue alone when
 * there is nothing to preview, and [PreviewState.Close] when the kiosk does not hold the issue.
 */
class KioskIssuePreviewViewModel(application: Application, savedStateHandle: SavedStateHandle) :
    AndroidViewModel(application) {

    private val kioskContext = (application as KioskApp).kioskContext as PurpleKioskContext

    private val issueContentManager = kioskContext.getIssueContentManager()

    private val contentBundleLoader = ContentBundleLoader()

    /**
     * Set by autoConnect when the first subscriber arrives. From then on the shared upstream keeps
     * running with no subscribers left, until onCleared disposes it. It stays null if viewState
     * was never observed.
     */
    private var connection: Disposable? = null

    /** The screen's state, the latest one first to each new subscriber. */
    val viewState: Observable<PreviewState> =
        kioskContext.kioskManager.getIssue(requireNotNull(savedStateHandle.get<String>("ARG_ISSUE_ID")))
            .flatMapObservable { issue ->
                val previewIssue = issue.previewIssue
                // Order matters. A preview issue wins even when the issue needs an entitlement. A
                // free issue previews its own content, and anything else is Hidden. When the
                // lookup completes empty, defaultIfEmpty turns that into Close.
                when {
                    previewIssue != null -> {
                        // Linking also sets the preview's parent issue id, so any state built from
                        // the preview can reach the issue.
                        previewIssue.issue = issue
                        previewStates(previewIssue, PreviewState.PaidIssueSelected(previewIssue)) { bundle, navigation, info ->
                            PreviewState.PaidIssueWithPage(previewIssue, bundle, navigation, info)
                        }
                    }
                    !issue.isEntitlementRequired -> previewStates(issue, PreviewState.IssueSelected(issue)) { bundle, navigation, info ->
                        PreviewState.IssueWithPage(issue, bundle, navigation, info)
                    }
                    else -> Observable.just(PreviewState.Hidden(issue))
                }
            }
            .defaultIfEmpty(PreviewState.Close)
            .subscribeOn(Schedulers.io())
            .replay(1)
            .autoConnect(1) { connection = it }

    /**
     * The selected state until the previewed content is installed, then its pages: the bundle and
     * its table of contents (none when the bundle cannot be read).
     */
    private fun previewStates(
        issue: KioskIssue,
        selected: PreviewState,
        withPage: (ContentBundle?, Navigation?, ContentInfo) -> PreviewState
    ): Observable<PreviewState> =
        issueContentManager.observeIssueState(issue.contentId, issue.version)
            .map { it.installState == IssueInstallState.COMPLETELY_INSTALLED || it.installState == IssueInstallState.PARTIALLY_INSTALLED }
            .distinctUntilChanged()
            .switchMap { installed ->
                val contentInfo = if (installed) issueContentManager.getContentInfo(issue.contentId) else null
                // Only changes between installed and not installed get here, because of
                // distinctUntilChanged. Progress updates therefore do not reload the bundle, and
                // switchMap drops a pending load if the state flips back. A partial install counts
                // as installed. A null content info keeps the waiting state.
                if (contentInfo == null) {
                    Observable.just(selected)
                } else {
                    // A failed load still emits the page state, with the content info but no
                    // bundle or navigation, so the screen leaves the waiting state.
                    contentBundleLoader.load(contentInfo)
                        .map { withPage(it, it.navigation, contentInfo) }
                        .onErrorReturn { withPage(null, null, contentInfo) }
                        .toObservable()
                }
            }

    override fun onCleared() {
        // Stops the shared upstream. connection is null when nobody ever subscribed.
        connection?.dispose()
    }

    /** The preview screen's states. */
    sealed class PreviewState {
        /** Nothing to preview: the issue alone. */
        data class Hidden(val issue: KioskIssue) : PreviewState()

        /** A paid issue's preview issue, its content not installed yet. */
        data class PaidIssueSelected(val issue: PaidIssue) : PreviewState()

        /** A free issue, its content not installed yet. */
        data class IssueSelected(val issue: Issue) : PreviewState()

        /** A paid issue's preview issue with its installed content's pages. */
        data class PaidIssueWithPage(
            val issue: PaidIssue,
            val contentBundle: ContentBundle?,
            val navigation: Navigation?,
            val contentInfo: ContentInfo
        ) : PreviewState()

        /** A free issue with its installed content's pages. */
        data class IssueWithPage(
            val issue: Issue,
            val contentBundle: ContentBundle?,
            val navigation: Navigation?,
            val contentInfo: ContentInfo
        ) : PreviewState()

        /** The issue is gone: the screen closes. */
        object Close : PreviewState()
    }
}

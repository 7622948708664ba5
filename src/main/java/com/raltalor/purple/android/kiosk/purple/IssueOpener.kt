/*
 * Opens a kiosk issue automatically once its content becomes readable. openIssueById first looks
 * the issue up through the downloadable issue service, then hands it to openIssueWhenAvailable.
 * That method watches the install state and opens the content on the main thread. Each new request
 * first cancels the one before it by clearing the shared subscriptions and the pending id. App
 * destruction does the same.
 */
package com.raltalor.purple.android.kiosk.purple

import android.os.Bundle
import com.raltalor.purple.android.app.IssueInstallState.COMPLETELY_INSTALLED
import com.raltalor.purple.android.app.IssueInstallState.PARTIALLY_INSTALLED
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.lifecycle.AppLifecycleEvent
import com.raltalor.purple.android.app.lifecycle.AppLifecycleService
import com.raltalor.purple.android.app.purple.issue.PackageIssuesKt
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.issues.IssueState
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.tracking.events.issue.IssueOpenedEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import mu.KLogging

class IssueOpener(
    private val issueContentManager: IssueContentManager,
    private val downloadableIssueService: DownloadableIssueService,
    private val kioskConfigurationManager: KioskConfigurationManager,
    private val kioskContext: PurpleKioskContext,
    private val kioskTrackingService: KioskTrackingService,
    private val appLifecycleService: AppLifecycleService
) {

    /**
     * Id of the pending request, or null when none is pending; checked before opening so a stale
     * emission cannot open a replaced request.
     */
    private var currentIssueId: String? = null

    /**
     * Holds only the fetch and state-watch subscriptions; clear() disposes them but leaves the
     * container usable for later requests.
     */
    private val disposables = CompositeDisposable()

    init {
        observeAppLifecycle()
    }

    fun cancelPendingIssue() {
        cancelIssueOpen()
    }

    fun openIssueById(issueId: String) {
        // When auto-open is disabled, the call returns without cancelling any request already
        // pending.
        if (kioskConfigurationManager.isAutoOpenDisabled()) {
            return
        }
        cancelIssueOpen()
        // Set during the fetch so that cancelIssueOpen(issueId) can target it;
        // openIssueWhenAvailable later clears and sets it again, which also disposes the finished
        // fetch.
        currentIssueId = issueId
        logger.debug { "openIssueWhenAvailable: $issueId" }
        disposables += downloadableIssueService
            .fetchIssueById(issueId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { logger.debug(it) { "Error opening issue automatically" } },
                onSuccess = { issue ->
                    openIssueWhenAvailable(issue)
                }
            )
    }

    fun openIssueWhenAvailable(issue: KioskIssue) {
        cancelIssueOpen()
        logger.debug { "openIssueWhenAvailable: ${issue.name}" }
        currentIssueId = issue.id
        // Pairs each state with its predecessor and waits for the first switch into a readable install state
        disposables += issueContentManager
            .observeIssueState(issue.contentId, issue.version)
            .scan<Pair<IssueState?, IssueState?>>(null to null) { previous, current -> previous.second to current }
            .filter { pair ->
                val newInstallState = pair.second?.installState ?: return@filter false
                // Null on the first real state, because the scan seed has no state, so that state
                // can pass.
                val oldInstallState = pair.first?.installState
                logger.debug { "pair: $pair" }
                // If the first state is already COMPLETELY_INSTALLED, it passes because the old
                // state is null; PARTIALLY_INSTALLED followed by COMPLETELY_INSTALLED opens on the
                // partial state, and the later switch is rejected.
                return@filter oldInstallState != PARTIALLY_INSTALLED && (newInstallState == PARTIALLY_INSTALLED || newInstallState == COMPLETELY_INSTALLED)
            }
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { logger.debug(it) { "Error opening issue automatically" } },
                onNext = {
                    if (issue.id == currentIssueId) {
                        // Opens only if no newer request or cancel has replaced this issue since
                        // watching began.
                        openIssue(issue)
                    }
                }
            )
    }

    fun cancelIssueOpen(issueId: String? = null) {
        logger.debug { "cancelPendingIssueOpen" }
        // A null id always cancels; a given id cancels only if it matches the pending one, so a
        // stale cancel leaves a newer request running.
        fun shouldCancelOpeningIssue(issueId: String?) = issueId == null || issueId == currentIssueId
        if (shouldCancelOpeningIssue(issueId)) {
            disposables.clear()
            currentIssueId = null
        }
    }

    private fun openIssue(issue: KioskIssue) {
        logger.debug { "openIssue ${issue.name} (${issue.id})" }
        val extras: Bundle = KioskUtils.createContentExtrasBundle(issue, null)
        // Channel issues also name the channel content presenter in the extras.
        if (PackageIssuesKt.isChannelIssue(issue)) {
            extras.putString("EXTRA_CONTENT_PRESENTER", "ChannelContentPresenter")
        }
        kioskContext.openContent(issue.id, extras, TransitionType.FADE)
        // Tracked after the open is requested, once per successful auto-open.
        kioskTrackingService.trackEvent(IssueOpenedEvent(issue))
    }

    private fun observeAppLifecycle() {
        // This subscription is not added to disposables, so cancelIssueOpen never ends it.
        appLifecycleService
            .observeEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    when (it) {
                        AppLifecycleEvent.Resumed -> Unit
                        AppLifecycleEvent.Foreground, AppLifecycleEvent.Background -> Unit
                        // Only destruction cancels a pending open; the other events are ignored.
                        AppLifecycleEvent.Destroyed -> cancelIssueOpen()
                    }
                },
                onError = { logger.debug(it) { "Error during lifecycle" } }
            )
    }

    /**
     * Supplies the logger used throughout.
     */
    companion object : KLogging()

}

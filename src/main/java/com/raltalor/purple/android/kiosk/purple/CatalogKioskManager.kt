/*
 * Keeps a catalog-backed kiosk current by calling reloadCatalog whenever a login or logout
 * completes, a purchases event or subscription-code event arrives, or the app comes to the
 * foreground. It also deletes stored issues that the GraphQL repository reports as locked. onStart
 * runs the base startup first, then turns the RxJava sources into flows, merges them into one
 * collector in this class's coroutine scope, and reloads once straight away.
 */
package com.raltalor.purple.android.kiosk.purple

import android.app.Application
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.BookmarkStore
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.lifecycle.AppLifecycleEvent
import com.raltalor.purple.android.app.lifecycle.AppLifecycleService
import com.raltalor.purple.android.app.menu.AppMenuManager
import com.raltalor.purple.android.catalog.graphql.GraphQlCatalogRepository
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager
import com.raltalor.purple.android.services.purchases.KioskPurchasesManager
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.rx2.asFlow
import mu.KLogging

class CatalogKioskManager(
    private val graphQLCatalogRepository: GraphQlCatalogRepository,
    private val appLifecycleService: AppLifecycleService,
    private val subscriptionCodesManager: SubscriptionCodesManager,
    application: Application,
    issueContentManager: IssueContentManager,
    softBookmarkManager: BookmarkStore,
    bookmarkManager: BookmarkManager,
    downloadableIssueService: DownloadableIssueService,
    trackingService: KioskTrackingService,
    kioskContext: KioskContext,
    actionUrlManager: ActionUrlManager,
    entitlementManager: EntitlementManager,
    purchasesManager: KioskPurchasesManager,
    kioskConfigurationManager: KioskConfigurationManager,
    kioskFragmentFactory: KioskFragmentFactory,
    appMenuManager: AppMenuManager
) : BaseKioskManager(
    application,
    kioskContext,
    issueContentManager,
    actionUrlManager,
    entitlementManager,
    purchasesManager,
    kioskConfigurationManager,
    softBookmarkManager,
    bookmarkManager,
    downloadableIssueService,
    trackingService,
    kioskFragmentFactory,
    appMenuManager
) {

    /**
     * With a SupervisorJob, one failing child coroutine does not cancel the other coroutines
     * launched in the scope.
     */
    private val job = SupervisorJob()

    /**
     * Work launched here runs on the Android main thread, so reloadCatalog calls from the merged
     * flow happen there.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main)

    private fun startListeningForCatalogChanges() {
        // The seed pair (LOGGED_OUT, LOGGED_OUT) is emitted first but is filtered out. After that,
        // each state is paired with the one before it. For example, LOGGING_IN then LOGGED_IN
        // gives the pair (LOGGING_IN, LOGGED_IN), which passes the filter. Because
        // distinctUntilChanged drops repeated pairs, two completed logins with no completed logout
        // between them trigger only one reload.
        val loginEvents = entitlementManager.observeLoginState().asFlow()
            // this skips the first login state
            .drop(1)
            .scan(EntitlementManager.LoginState.LOGGED_OUT to EntitlementManager.LoginState.LOGGED_OUT) { old, new ->
                old.second to new
            }
            .filter { (old, new) ->
                old == EntitlementManager.LoginState.LOGGING_OUT && new == EntitlementManager.LoginState.LOGGED_OUT ||
                        old == EntitlementManager.LoginState.LOGGING_IN && new == EntitlementManager.LoginState.LOGGED_IN
            }
            .distinctUntilChanged()
            .map { Unit }
        // Any purchases event counts as a content change, whatever it holds.
        val contentUpdates = purchasesManager
            .events
            .map { Unit }
        val subscriptionCodeUpdates = subscriptionCodesManager.observeEvents()
            .asFlow()
            .map { Unit }

        val foregroundEvents = appLifecycleService.observeEvents()
            .asFlow()
            .filter { it == AppLifecycleEvent.Foreground }
            .map { Unit }

        // Every source is reduced to Unit, so only the arrival of an event matters. catch sits
        // after onEach, so it also handles an exception thrown by reloadCatalog. After it logs the
        // error, the merged flow completes and no further events are handled.
        merge(loginEvents, contentUpdates, subscriptionCodeUpdates, foregroundEvents)
            .onEach { reloadCatalog() }
            .catch { throwable -> logger.error(throwable) { "Error during catalog change events: ${throwable.message}" } }
            .launchIn(scope)
    }

    override fun onStart() {
        super.onStart()
        startListeningForCatalogChanges()
        // This reload runs once at start, because the merged flow only reacts to later events.
        reloadCatalog()
        // observeOn moves the foreground handling to the main thread before reloadCatalog is
        // called.
        appLifecycleService.observeEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .filter { it == AppLifecycleEvent.Foreground }
            .doOnNext { reloadCatalog() }
            .subscribe()
    }

    /**
     * The repository call runs on the io scheduler. Each issue list is flattened into single
     * issues, and only locked ones are kept. The returned Completable finishes after every
     * deletion completes, and it fails if any deletion fails.
     */
    override fun deleteLockedIssues(): Completable =
        graphQLCatalogRepository.getIssues()
            .subscribeOn(Schedulers.io())
            .flatMapIterable { it }
            .filter { it.isLocked }
            .doOnNext { logger.debug { "Deleting locked content: $it" } }
            .flatMapCompletable { issueContentManager.deleteIssue(it) }

    /**
     * The KLogging companion provides the logger used in catch and in deleteLockedIssues.
     */
    companion object : KLogging()
}

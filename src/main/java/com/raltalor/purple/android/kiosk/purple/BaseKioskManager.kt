package com.raltalor.purple.android.kiosk.purple

import android.app.Application
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.BookmarkStore
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.menu.AppMenuManager
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager
import com.raltalor.purple.android.services.purchases.KioskPurchasesManager
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import mu.KLogging

/**
 * A kiosk manager over a catalog: it holds the kiosk's parts and reloads the catalog when asked,
 * in the background. A reload brings the user's purchases up to date with the server first, then
 * deletes the downloaded content of the issues the user may no longer read ([deleteLockedIssues]).
 */
abstract class BaseKioskManager(
    protected val application: Application,
    protected val kioskContext: KioskContext,
    protected val issueContentManager: IssueContentManager,
    protected val actionUrlManager: ActionUrlManager,
    protected val entitlementManager: EntitlementManager,
    protected val purchasesManager: KioskPurchasesManager,
    protected val kioskConfigurationManager: KioskConfigurationManager,
    protected val softBookmarkManager: BookmarkStore,
    protected val bookmarkManager: BookmarkManager,
    protected val downloadableIssueService: DownloadableIssueService,
    protected val trackingService: KioskTrackingService,
    protected val kioskFragmentFactory: KioskFragmentFactory,
    protected val appMenuManager: AppMenuManager
) {

    /** Called once the kiosk is set up; a kiosk manager starts its work here. */
    open fun onStart() {
        logger.debug { "Kiosk manager started: ${javaClass.simpleName}" }
    }

    /**
     * Returns at once: the work runs on the io scheduler and its outcome is only logged, so
     * callers never learn of a failure.
     */
    fun reloadCatalog() {
        // Purchases first: deleteLockedIssues is subscribed only after update() returns without
        // throwing, so it sees the current purchases.
        Completable.fromAction { purchasesManager.update() }
            .andThen(deleteLockedIssues())
            .subscribeOn(Schedulers.io())
            .subscribe({ logger.debug { "Catalog reloaded" } }, { logger.error(it) { "Catalog reload failed: ${it.message}" } })
    }

    /** Deletes the downloaded content of the issues the user may no longer read. */
    abstract fun deleteLockedIssues(): Completable

    private companion object : KLogging()
}

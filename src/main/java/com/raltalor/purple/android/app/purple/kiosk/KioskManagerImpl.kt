package com.raltalor.purple.android.app.purple.kiosk

import android.app.Application
import com.raltalor.purple.android.app.KioskManager
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.app.purple.kiosk.catalog.KioskUpdateOperation
import com.raltalor.purple.android.catalog.graphql.GraphQlCatalogRepository
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.purple.KioskSyncState
import com.raltalor.purple.android.kiosk.purple.catalogPublications
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.response.StoreRepository
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import mu.KLogging

/**
 * The app's kiosk manager: runs the kiosk's sync with the kiosk server and tells the kiosk's
 * screens about its state and about each newly stored kiosk; deletes the downloads of items that
 * left the kiosk. The kiosk hands it its update operation and issue content manager once built.
 */
class KioskManagerImpl(
    private val application: Application,
    private val configurationManager: AppConfigurationManager
) : KioskManager {

    /**
     * The kiosk sets these once it is built. Before that, deleteIssue and loadKiosk throw
     * UninitializedPropertyAccessException, and refresh only logs the failure.
     */
    lateinit var updateOperation: KioskUpdateOperation

    lateinit var issueContentManager: IssueContentManager

    /** The kiosk's catalog as its screens read it. */
    lateinit var storeRepository: StoreRepository

    /**
     * A BehaviorSubject gives each new subscriber the latest state first. Before the first
     * setSyncState, subscribers get nothing.
     */
    private val syncState = BehaviorSubject.create<KioskSyncState>()

    /**
     * A PublishSubject passes on only the stores made after subscribing.
     */
    private val kioskUpdates = PublishSubject.create<Unit>()

    /**
     * Subscribers receive the state on the caller's thread.
     */
    fun setSyncState(state: KioskSyncState) {
        syncState.onNext(state)
    }

    /** The sync's current state, then each change. */
    fun observeSyncState(): Observable<KioskSyncState> = syncState.hide()

    /** Called once a new kiosk is stored. */
    fun notifyKioskAvailable() {
        kioskUpdates.onNext(Unit)
    }

    /** Emits each time a new kiosk is stored. */
    fun observeKioskUpdates(): Observable<Unit> = kioskUpdates.hide()

    /** Syncs the kiosk in the background; the outcome comes through [observeSyncState]. */
    fun refresh() {
        // A failure of update() is only logged here; nothing reaches the sync state from this
        // call.
        Completable.fromAction { updateOperation.update() }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { logger.error("Kiosk refresh failed", it) })
    }

    /** The kiosk's publications as they are stored now. */
    fun loadKiosk(): Single<List<Publication>> = storeRepository.getPublications().firstOrError()

    /** The catalog kiosk's GraphQL catalog, whose issues its list shows (none in the store kiosk). */
    var catalog: GraphQlCatalogRepository? = null

    /** The kiosk's issue with the id, as its list shows it, if the kiosk holds it. */
    fun getIssue(issueId: String): Maybe<Issue> = catalog?.issueById(issueId)?.flatMap { issue ->
        storeRepository.getPublications().first(emptyList()).map { catalogPublications(it, listOf(issue)).single().issues.single() }.toMaybe()
    } ?: storeRepository.getIssueById(issueId)

    /** Deletes the item's downloaded content. */
    @JvmOverloads
    fun deleteIssue(issue: KioskIssue, silent: Boolean = false): Completable = issueContentManager.removeIssue(issue, silent)

    companion object : KLogging()
}

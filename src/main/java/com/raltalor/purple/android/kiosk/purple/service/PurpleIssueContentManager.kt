/*
 * Adapts a content-package manager to the kiosk's issue-level API. It turns each package state
 * into an IssueState holding install state, download state, progress, a pending flag and a failure
 * cause. The constructor registers this object with the content manager, so package state changes
 * flow into updateIssueState. updateIssueState caches the result per content id and tells
 * listeners when it changes. Download progress and failure callbacks are reposted to the Android
 * main thread. Add, update, delete and stop requests are wrapped in Completables that pick an
 * action from the package's current state. A map of disposables keyed by content id is disposed
 * whenever a download is stopped, deleted or removed.
 */
package com.raltalor.purple.android.kiosk.purple.service

import com.raltalor.purple.android.app.IssueDownloadFailedCause
import com.raltalor.purple.android.app.IssueDownloadState
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.app.SettingsManager
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.issue.PackageIssuesKt as PackageIssues
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor
import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.content.ContentManager
import com.raltalor.purple.android.content.ContentManagerListener
import com.raltalor.purple.android.content.ContentPackageDownloadListener
import com.raltalor.purple.android.content.ContentPackageDownloader
import com.raltalor.purple.android.content.ContentPackageEvent
import com.raltalor.purple.android.content.ContentPackageState
import com.raltalor.purple.android.content.ContentSettings
import com.raltalor.purple.android.content.DownloadException
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.FileState
import com.raltalor.purple.android.content.ForbiddenException
import com.raltalor.purple.android.content.PaymentRequiredException
import com.raltalor.purple.android.content.manager.ContentFiles
import com.raltalor.purple.android.content.manager.database.ContentFile
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.ContentStorage
import com.raltalor.purple.android.content.manager.database.DownloadFailureCause
import com.raltalor.purple.android.content.manager.database.PackageEntry
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.issues.DownloadProgressListener
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.issues.IssueDownloadListener
import com.raltalor.purple.android.issues.IssueDownloadProgressListener
import com.raltalor.purple.android.issues.IssueState
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.core.purchases.SubscriptionState.PurchaseResult
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService
import com.raltalor.purple.android.kiosk.purple.KioskConfigurationManager
import com.raltalor.purple.android.kiosk.purple.tracking.events.actions.IssueStopEvent
import com.raltalor.purple.android.kiosk.purple.model.ContentIds
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.util.validation.StateValidator

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mu.KLogging

/**
 * Implements the issue API for callers and also receives the content manager's package-state and
 * download callbacks. Every issue is addressed by its content id, and most calls also take a
 * version.
 */
class PurpleIssueContentManager(
    private val contentManager: ContentManager,
    private val entitlementManager: EntitlementManager,
    private val purchasesManager: KioskPurchasesManager,
    private val kioskConfigurationManager: KioskConfigurationManager,
    private val settingsManager: SettingsManager,
    private val trackingService: KioskTrackingService,
    private val downloadableIssueService: DownloadableIssueService,
    private val connectivityService: ConnectivityMonitor,
    private val urlProvider: ContentSettings
) : IssueContentManager, ContentManagerListener, ContentPackageDownloadListener {

    /**
     * Listeners told when a cached IssueState changes. CopyOnWriteArraySet ignores duplicates and
     * lets add and remove run while another thread iterates.
     */
    private val issueStateListeners: CopyOnWriteArraySet<DownloadProgressListener> = CopyOnWriteArraySet()

    private val downloadListeners: CopyOnWriteArraySet<IssueDownloadListener> = CopyOnWriteArraySet()

    private val progressListeners: CopyOnWriteArraySet<IssueDownloadProgressListener> = CopyOnWriteArraySet()

    /**
     * Holds the last computed IssueState per content id, together with the version it was computed
     * for. It is written by updateIssueState, removed by refreshIssueState for a null issue, and
     * read by getIssueStateSuspending.
     */
    private val issueStates: ConcurrentHashMap<String, CachedIssueState> = ConcurrentHashMap(1_000)

    /**
     * Keyed by content id. Within this class, entries are only looked up, removed and disposed. An
     * entry's presence turns an indexing package into INDEXING_QUEUED rather than INDEXING.
     */
    private val pendingDownloads = ConcurrentHashMap<String, Disposable>()


    /**
     * The URL provider is set before the listeners are registered. The registrations route state
     * changes to onContentPackageStateChanged and download events to onDownloadFailed and
     * onDownloadProgress.
     */
    init {
        contentManager.setUrlProvider(urlProvider)
        contentManager.registerListener(this)
        contentManager.registerDownloadListener(this)
    }

    /**
     * Maps a package state to an install state. Only the Downloading case does real work: it reads
     * the package's file list from the content manager on every call, so its cost grows with the
     * number of files.
     */
    private fun toInstallState(
        contentPackageState: ContentPackageState,
        issueContentId: String,
        issueVersion: Int
    ): IssueInstallState {
        val installState = when (contentPackageState) {
            ContentPackageState.NotInstalled -> {
                IssueInstallState.NOT_INSTALLED
            }
            is ContentPackageState.Indexing -> {
                // The same Indexing state reads as queued only while a disposable is stored for
                // this content id.
                if (pendingDownloads.containsKey(issueContentId)) {
                    IssueInstallState.INDEXING_QUEUED
                } else {
                    IssueInstallState.INDEXING
                }
            }
            is ContentPackageState.IndexingFailed -> {
                IssueInstallState.INDEXING_FAILED
            }
            is ContentPackageState.Downloading -> {
                val files: List<ContentFile> = contentManager.getFiles(issueContentId, issueVersion)
                val essentialFiles = files.filter { ContentFiles.isEssential(it.fileType) }
                // True as soon as any essential file is missing. Non-essential files do not count
                // here.
                val incompleteEssentials = essentialFiles.any { it.state != FileState.COMPLETE }
                // A package paused before it was indexed lists no files yet: none of it is there.
                if (files.isEmpty()) {
                    IssueInstallState.INCOMPLETE
                } else if (files.all { it.state == FileState.COMPLETE }) {
                    IssueInstallState.COMPLETELY_INSTALLED
                } else if (!incompleteEssentials && essentialFiles.isNotEmpty()) {
                    IssueInstallState.PARTIALLY_INSTALLED
                } else if (essentialFiles.isEmpty()) {
                    IssueInstallState.PARTIALLY_INSTALLED
                } else {
                    IssueInstallState.INCOMPLETE
                }
            }
            ContentPackageState.Installed -> {
                IssueInstallState.COMPLETELY_INSTALLED
            }
            ContentPackageState.TemporarilyUnavailable -> {
                IssueInstallState.TEMPORARILY_UNAVAILABLE
            }
        }
        StateValidator.checkExhaustive(installState)
        return installState
    }

    /**
     * Acts only when the error is a DownloadException caused by ForbiddenException or
     * PaymentRequiredException. Every other failure is ignored here. It runs on the caller's
     * thread and can block there.
     */
    private fun handleDownloadFailure(
        throwable: Throwable,
        contentPackage: ContentPackage
    ) {
        // Access to the content was denied: refresh entitlements and possibly remove the package
        val cause = throwable as? DownloadException
        if (cause != null && (cause.cause is ForbiddenException || cause.cause is PaymentRequiredException)) {
            // The publication and issue ids are both derived from the package id. The null third
            // argument is passed through unchanged.
            val validationResult = purchasesManager.getSubscriptionState(
                ContentIds.getPublicationId(contentPackage.getId()),
                ContentIds.toIssueId(contentPackage.getId()),
                null
            )
            if (validationResult is PurchaseResult.PurchaseRequired) {
                try {
                    // Blocks the current thread until the entitlement refresh finishes. The
                    // deletion setting is only read after a successful refresh.
                    entitlementManager.refresh().blockingGet()
                    if (kioskConfigurationManager.shouldDeleteUnpaidPackages()) {
                        // The deletion is started and not awaited. The package version removed is
                        // the one that failed, not every version of the content id.
                        contentManager.deletePackageVersion(contentPackage.getId(), contentPackage.version).subscribe()
                    }
                } catch (e: Exception) {
                    // An exception thrown by the refresh, or by starting the deletion, is only
                    // logged. The failure still reaches the download listeners afterwards.
                    logger.warn(ReportPaymentFailure(contentPackage))
                }
            }
        }
    }

    private fun Issue.isComingSoonWithoutContentBundles(): Boolean {
        return isComingSoon && contentBundles.isEmpty()
    }

    /** Fetches a coming-soon issue afresh from the kiosk: once released, it has its content. */
    private fun prepareIssue(issue: Issue): Maybe<KioskIssue> {
        return downloadableIssueService.fetchIssueById(issue.id)
    }

    /**
     * Always overwrites the cache entry, so the stored version follows the latest call. Listeners
     * are notified only when the state differs. With no cached entry, the new state is compared
     * against a default IssueState(), so a first state equal to that default notifies nobody.
     */
    private fun updateIssueState(contentId: String, version: Int, state: IssueState) {
        val cachedState = issueStates[contentId]
        val oldState = cachedState?.issueState ?: IssueState()
        issueStates[contentId] = CachedIssueState(contentId, version, state)

        if (oldState != state) {
            // Iterates over a snapshot, so listeners that add or remove themselves inside the
            // callback do not change this pass.
            HashSet(issueStateListeners).forEach {
                it.onIssueStateChanged(contentId, oldState, state)
            }
        }
    }

    /**
     * A null cause and UNKNOWN both map to UNKNOWN. Every other cause maps to the issue-level
     * value with the same name.
     */
    private fun toDownloadFailedCause(cause: DownloadFailureCause?): IssueDownloadFailedCause {
        return when (cause) {
            null -> IssueDownloadFailedCause.UNKNOWN
            DownloadFailureCause.NETWORK -> IssueDownloadFailedCause.NETWORK
            DownloadFailureCause.INSUFFICIENT_SPACE -> IssueDownloadFailedCause.INSUFFICIENT_SPACE
            DownloadFailureCause.PAYMENT_REQUIRED -> IssueDownloadFailedCause.PAYMENT_REQUIRED
            DownloadFailureCause.NOT_FOUND -> IssueDownloadFailedCause.NOT_FOUND
            DownloadFailureCause.UNKNOWN -> IssueDownloadFailedCause.UNKNOWN
        }
    }

    /**
     * Builds the complete IssueState that every state query and callback in this class returns.
     */
    private fun createIssueState(
        contentPackageState: ContentPackageState,
        issueContentId: String,
        issueVersion: Int
    ): IssueState {
        // When nothing is installed for this version, fall back to a package found for the content id
        val filteredPackage = if (contentPackageState == ContentPackageState.NotInstalled) {
            contentManager.findPackage(issueContentId)
        } else {
            null
        }
        // From here on, the name refers to the fallback package's state whenever one was found.
        @Suppress("NAME_SHADOWING") val contentPackageState = if (filteredPackage != null) {
            contentManager.getPackageState(filteredPackage.getId(), filteredPackage.version)
        } else {
            contentPackageState
        }
        val installState = toInstallState(contentPackageState, issueContentId, issueVersion)
        // The QUEUED-and-paused check must stay ahead of the plain QUEUED check. Otherwise a
        // paused download would report QUEUED.
        val downloadState = when {
            contentPackageState == ContentPackageState.NotInstalled -> IssueDownloadState.IDLE
            contentPackageState is ContentPackageState.IndexingFailed -> IssueDownloadState.IDLE
            contentPackageState is ContentPackageState.Indexing -> {
                when {
                    contentPackageState.isQueued -> {
                        IssueDownloadState.QUEUED
                    }
                    else -> {
                        IssueDownloadState.IDLE
                    }
                }
            }
            contentPackageState is ContentPackageState.Downloading -> {
                when {
                    contentPackageState.downloadState == DownloadState.IDLE -> {
                        IssueDownloadState.IDLE
                    }
                    contentPackageState.downloadState == DownloadState.QUEUED && contentPackageState.isPaused -> {
                        IssueDownloadState.PAUSED
                    }
                    contentPackageState.downloadState == DownloadState.QUEUED -> {
                        IssueDownloadState.QUEUED
                    }
                    contentPackageState.downloadState == DownloadState.DOWNLOADING -> {
                        IssueDownloadState.DOWNLOADING
                    }
                    // A download being cancelled is shown to the user as pausing.
                    contentPackageState.downloadState == DownloadState.CANCELLING -> {
                        IssueDownloadState.PAUSING
                    }
                    contentPackageState.downloadState == DownloadState.FAILED -> {
                        IssueDownloadState.FAILED
                    }
                    else -> {
                        // Reached for any DownloadState value not listed above.
                        throw IllegalStateException("Cannot be not paused")
                    }
                }
            }
            contentPackageState == ContentPackageState.Installed -> IssueDownloadState.IDLE
            else -> IssueDownloadState.IDLE
        }
        StateValidator.checkExhaustive(downloadState)
        // A complete install always reports 100. Example: a Downloading package whose files are
        // all COMPLETE but whose progress field says 87 reports 100.
        val progressPercent = if (installState == IssueInstallState.COMPLETELY_INSTALLED) {
            100
        } else {
            when {
                contentPackageState is ContentPackageState.Downloading -> contentPackageState.progress
                contentPackageState == ContentPackageState.Installed -> 100
                else -> 0
            }
        }
        // True only when the fallback lookup found a package and that package has some state other
        // than NotInstalled.
        val isDownloadPending =
            filteredPackage != null && contentPackageState != ContentPackageState.NotInstalled
        // A cause is set only for failed indexing, or for a download whose state mapped to FAILED.
        // Every other state carries null.
        val failedCause = when {
            contentPackageState is ContentPackageState.IndexingFailed -> {
                toDownloadFailedCause(contentPackageState.failureCause)
            }
            contentPackageState is ContentPackageState.Downloading && downloadState == IssueDownloadState.FAILED -> {
                toDownloadFailedCause(contentPackageState.failureCause)
            }
            else -> {
                null
            }
        }
        return IssueState(
            installState = installState,
            downloadState = downloadState,
            progressPercent = progressPercent,
            isDownloadPending = isDownloadPending,
            failedCause = failedCause
        )
    }

    /**
     * Emits the loaded state first, then a new state for each package event that passes
     * ContentIdFilter for this content id. Add, update, remove and stop events re-read the state
     * for the requested version. A state-change event passes its own new state straight through.
     * Consecutive equal IssueStates are dropped, and the work is subscribed on the computation
     * scheduler.
     */
    override fun observeIssueState(contentId: String, contentVersion: Int): Observable<IssueState> {
        return contentManager
            .contentPackageEvents
            .filter(ContentIdFilter(contentId))
            .toObservable()
            .map { event ->
                when (event) {
                    is ContentPackageEvent.ContentPackageUpdated,
                    is ContentPackageEvent.ContentPackageAdded,
                    is ContentPackageEvent.ContentPackageRemoved,
                    is ContentPackageEvent.ContentPackageStopped -> {
                        contentManager.getPackageState(contentId, contentVersion)
                    }
                    is ContentPackageEvent.ContentPackageStateChanged -> {
                        event.newState
                    }
                }
            }
            .startWith(contentManager.loadPackageState(contentId, contentVersion).toObservable())
            .map { state ->
                createIssueState(state, contentId, contentVersion)
            }
            .distinctUntilChanged()
            .subscribeOn(Schedulers.computation())
    }

    override fun removeIssueDownloadProgressListener(listener: IssueDownloadProgressListener) {
        progressListeners.remove(listener)
    }

    /**
     * Runs the payment handling synchronously on the callback's thread, which may block. Only then
     * are the download listeners called on the main thread, using a snapshot of the set.
     */
    override fun onDownloadFailed(
        contentPackageDownloader: ContentPackageDownloader,
        contentPackage: ContentPackage,
        throwable: Throwable
    ) {
        handleDownloadFailure(throwable, contentPackage)
        AndroidSchedulers.mainThread().scheduleDirect(Runnable {
            downloadListeners.toList().forEach {
                it.onDownloadFailed(contentPackage.getId(), throwable)
            }
        })
    }

    override fun getPackages(storage: ContentStorage): Single<List<ContentPackage>> {
        return contentManager.getPackages(storage)
    }

    /**
     * The work is deferred, so the pending download is disposed only when the Completable is
     * subscribed. Each subscription repeats that disposal and the deletion.
     */
    override fun deleteIssue(issue: KioskIssue): Completable {
        return Completable.defer(
            Callable {
                val disposable = pendingDownloads.remove(issue.contentId)
                disposable?.dispose()
                contentManager.deletePackage(issue.contentId)
            }
        )
    }

    /**
     * A null issue only drops the cached state for the package id. Nothing is recomputed and no
     * listener is notified.
     */
    override fun refreshIssueState(contentPackage: ContentPackage, issue: KioskIssue?) {
        if (issue == null) {
            issueStates.remove(contentPackage.getId())
            return
        }

        // A coming-soon issue without bundles is fetched again with a blocking call. The fetched
        // result is only logged; the state below is still computed from the issue passed in.
        if (issue is Issue && issue.isComingSoonWithoutContentBundles()) {
            logger.debug(FetchingComingSoonMessage(issue))
            if (prepareIssue(issue).blockingGet() != null) {
                logger.warn(ComingSoonFetchedMessage(issue))
            }
        }

        // Reads the package state synchronously for the issue's own version, then goes through
        // updateIssueState so listeners see the change.
        val state = createIssueState(
            contentPackageState = contentManager.getPackageState(issue.contentId, issue.getVersion()),
            issueContentId = issue.contentId,
            issueVersion = issue.getVersion()
        )
        updateIssueState(issue.contentId, issue.getVersion(), state)
    }

    /**
     * Disposes the pending download when the stop is subscribed. Tracking happens only if the stop
     * is not silent and the content manager reports that a download was actually stopped.
     * ignoreElement discards that flag.
     */
    override fun stopDownload(issue: KioskIssue, silent: Boolean): Completable {
        return contentManager.stopDownload(issue.contentId)
            .doOnSubscribe { pendingDownloads.remove(issue.contentId)?.dispose() }
            .doOnSuccess { downloadStopped: Boolean ->
                if (!silent && downloadStopped) {
                    trackingService.trackAction(IssueStopEvent(issue))
                }
            }
            .ignoreElement()
    }

    /**
     * Decides what to do from the package state of this exact version. If nothing is installed, it
     * either updates an existing package for the content id or adds a new one. Failed indexing or
     * a paused download is re-indexed. A temporarily unavailable package is added again. In every
     * other case nothing happens.
     */
    override fun addIssue(issue: KioskIssue): Completable {
        return Completable
            .defer(
                Callable {
                    logger.info {
                        "[${issue.name}] addIssue"
                    }

                    // getSelectedStorage makes blocking calls. It runs here at subscription time,
                    // on the io scheduler set below.
                    val storage = getSelectedStorage()

                    return@Callable contentManager.loadPackageState(issue.contentId, issue.getVersion())
                        .subscribeOn(Schedulers.io())
                        .flatMapCompletable { contentPackageState ->
                            when {
                                contentPackageState == ContentPackageState.NotInstalled -> {
                                    // True when a package for this content id exists even though
                                    // this version is not installed, which is the case of a newer
                                    // issue version.
                                    val packageExists = contentManager.containsPackage(issue.contentId)
                                    val `package` =
                                        PackageIssues.toContentPackage(issue, storage.getId())
                                    val packageBundles = PackageIssues.getPackageBundles(issue)

                                    if (packageExists) {
                                        // The existing package is updated only when online and
                                        // when auto-download applies, either to this issue or
                                        // globally. Otherwise the call completes and does nothing.
                                        if (connectivityService.isConnected() && (PackageIssues.shouldAutoDownload(issue) || kioskConfigurationManager.isAutoDownloadEnabled())) {
                                            contentManager.updatePackage(
                                                `package`,
                                                packageBundles
                                            )
                                        } else {
                                            Completable.complete()
                                        }
                                    } else {
                                        contentManager.addPackage(
                                            storage,
                                            `package`,
                                            packageBundles
                                        )
                                            .doOnComplete(LogIssueAdded)
                                            .doOnError { throwable -> handleDownloadFailure(throwable, `package`) }
                                    }
                                }
                                // A paused download goes on as a failed indexing does: queued again (files on disk are kept).
                                contentPackageState is ContentPackageState.IndexingFailed || (contentPackageState as? ContentPackageState.Downloading)?.isPaused == true -> {
                                    contentManager.reindexPackage(PackageIssues.toContentPackage(issue, storage.getId()))
                                }
                                contentPackageState == ContentPackageState.TemporarilyUnavailable -> {
                                    val `package` =
                                        PackageIssues.toContentPackage(issue, storage.getId())
                                    val packageBundles = PackageIssues.getPackageBundles(issue)
                                    contentManager.addPackage(
                                        storage,
                                        `package`,
                                        packageBundles
                                    )
                                        .doOnComplete(LogIssueAddedAgain)
                                        .doOnError { throwable -> handleDownloadFailure(throwable, `package`) }
                                }
                                contentPackageState is ContentPackageState.Indexing -> {
                                    Completable.complete()
                                }
                                else -> {
                                    Completable.complete()
                                }
                            }
                        }
                }
            ).subscribeOn(Schedulers.io())
    }

    /**
     * Updates the package for this issue whatever its current state. The storage is resolved at
     * subscription time on the io scheduler.
     */
    override fun updateIssue(issue: KioskIssue): Completable = Completable.defer {
        logger.info { "[${issue.name}] updateIssue" }
        contentManager.updatePackage(PackageIssues.toContentPackage(issue, getSelectedStorage().getId()), PackageIssues.getPackageBundles(issue))
    }.subscribeOn(Schedulers.io())

    /**
     * Uses the storage id saved in settings, but only if that storage still exists and is reported
     * available. Otherwise it takes the first available storage. blockingFirst throws
     * NoSuchElementException when no storage is available. Every path blocks the calling thread.
     */
    override fun getSelectedStorage(): ContentStorage {
        val storageId = settingsManager.getString(StringResources.STORAGE_ID_KEY, null)
        if (storageId != null) {
            val storage = contentManager.getStorage(storageId).blockingGet()
            if (storage != null) {
                val validStorage = contentManager.isStorageAvailable(storage).blockingGet()
                if (validStorage) {
                    return storage
                }
            }
        }
        return contentManager.getAvailableStorages().flatMapIterable { it }.blockingFirst()
    }

    override fun removeIssueStateListener(issueStateListener: DownloadProgressListener) {
        issueStateListeners.remove(issueStateListener)
    }

    /**
     * Returns at once. Deletion runs on the io scheduler, and any error is only logged.
     */
    override fun removeIssueFiles(issue: KioskIssue) {
        removeIssueFilesAsync(getSelectedStorage(), issue)
    }

    fun removeIssueFilesAsync(storage: ContentStorage, issue: KioskIssue) {
        deleteIssueFiles(storage, issue).subscribeBy(onError = LogIssueFilesRemovalError(issue))
    }

    /**
     * Returns immediately. The task runs on GlobalScope, so it is not cancelled with any caller's
     * scope.
     */
    override fun refreshIssues() {
        GlobalScope.launch(Dispatchers.IO) {
            RefreshIssuesTask(this@PurpleIssueContentManager).invoke()
        }
    }

    /**
     * Blocks until the content manager returns its storages.
     */
    override fun getStorages(): List<ContentStorage> {
        return contentManager.getStorages().blockingGet()
    }

    override fun getStorage(id: String): Maybe<ContentStorage> {
        return contentManager.getStorage(id)
    }

    override fun resetContent(contentId: String): Completable {
        return contentManager.resetContent(contentId)
    }

    override fun getDefaultStorage(): Single<ContentStorage> {
        return contentManager.getDefaultStorage()
    }

    override fun getAllPackages(): List<ContentPackage> {
        return contentManager.getAllPackages()
    }

    override suspend fun getInstalledContentIds(): List<String> {
        return contentManager.getInstalledContentIds()
    }

    /**
     * A null issue completes at once. When a package is found, its pending download is disposed
     * before the package is removed. All of this runs on the io scheduler.
     */
    override fun removeIssue(issue: KioskIssue?, silent: Boolean): Completable {
        if (issue == null) {
            return Completable.complete()
        }

        return contentManager.getPackage(issue.contentId)
            .doOnSuccess(Consumer {
                pendingDownloads.remove(issue.contentId)?.dispose()
            })
            .flatMapCompletable { contentManager.removePackage(it) }
            .subscribeOn(Schedulers.io())
    }

    override fun isStorageAvailable(storage: ContentStorage): Single<Boolean> {
        return contentManager.isStorageAvailable(storage)
    }

    override fun getContentInfo(contentId: String): ContentInfo? {
        return contentManager.getContentInfo(contentId)
    }

    override fun getPackageEntries(): List<PackageEntry> {
        return contentManager.getPackageEntries()
    }

    /**
     * The cache is used only when its entry was stored for the same version. Example: the cache
     * holds version 2 and version 3 is asked for, so the state is recomputed. The recomputed state
     * is returned but not cached.
     */
    override suspend fun getIssueStateSuspending(contentId: String, contentVersion: Int): IssueState {
        val cachedState = issueStates[contentId]
        return if (cachedState == null || cachedState.version != contentVersion) {
            val state = contentManager.getPackageStateSuspending(contentId, contentVersion)
            createIssueState(
                contentPackageState = state,
                issueContentId = contentId,
                issueVersion = contentVersion
            )
        } else {
            cachedState.issueState
        }
    }

    /**
     * Bypasses the cache and always recomputes. The package state is read synchronously on the
     * calling thread.
     */
    override fun getIssueState(contentId: String, contentVersion: Int): IssueState {
        return createIssueState(
            contentPackageState = contentManager.getPackageState(contentId, contentVersion),
            issueContentId = contentId,
            issueVersion = contentVersion
        )
    }

    /**
     * Recomputes the state from the new package state reported in the callback, then caches it and
     * notifies listeners.
     */
    override fun onContentPackageStateChanged(
        contentPackage: ContentPackage,
        oldState: ContentPackageState,
        newState: ContentPackageState,
        extra: Any?
    ) {
        val packageId = contentPackage.getId()
        val state =
            createIssueState(
                contentPackageState = newState,
                issueContentId = contentPackage.getId(),
                issueVersion = contentPackage.version
            )
        updateIssueState(packageId, contentPackage.version, state)
    }

    /**
     * Registers an issue whose files are already in a local folder. Content bundles and assets are
     * converted the same way and passed as one list. No scheduler is set, so the work runs on the
     * subscribing thread.
     */
    override fun addLocalIssue(issue: Issue, localFolder: File): Completable {
        return Completable
            .defer(
                Callable {
                    val storage = getSelectedStorage()
                    val contentBundles =
                        issue.contentBundles.asSequence().map { PackageIssues.toPackageBundle(it, issue) }.toList()
                    val attachments =
                        issue.assets.map { PackageIssues.toPackageBundle(it, issue) }

                    return@Callable contentManager.addLocalPackage(
                        storage,
                        PackageIssues.toContentPackage(issue, storage.getId()),
                        contentBundles + attachments,
                        localFolder
                    )
                }
            )
    }

    /**
     * Each progress callback posts its own task to the main thread. Listeners are called from a
     * snapshot of the set.
     */
    override fun onDownloadProgress(contentPackage: ContentPackage, percentage: Int, bytesPerSecond: Long, secondsRemaining: Long) {
        AndroidSchedulers.mainThread().scheduleDirect(Runnable {
            progressListeners.toList().forEach {
                it.onDownloadProgress(contentPackage.getId(), percentage, bytesPerSecond, secondsRemaining)
            }
        })
    }

    /**
     * The stop is subscribed fire-and-forget, so its errors do not reach the caller.
     */
    override fun cancelDownload(issue: KioskIssue?, silent: Boolean) {
        if (issue == null) {
            logger.warn("Ignoring cancel issue download request for null issue")
            return
        }
        stopDownload(issue, silent).subscribe()
    }

    override fun addIssueStateListener(issueStateListener: DownloadProgressListener) {
        issueStateListeners.add(issueStateListener)
    }

    override fun removeIssueDownloadListener(listener: IssueDownloadListener) {
        downloadListeners.remove(listener)
    }

    /**
     * IssueFilesDeletion is created now but only runs when the Completable is subscribed, on the
     * io scheduler.
     */
    override fun deleteIssueFiles(storage: ContentStorage, issue: KioskIssue): Completable {
        return Completable
            .defer(IssueFilesDeletion(this, issue, storage))
            .subscribeOn(Schedulers.io())
    }

    /**
     * Unlike refreshIssues, this suspends the caller until the task has finished on the IO
     * dispatcher.
     */
    override suspend fun updateIssues(issues: List<KioskIssue>) {
        withContext(Dispatchers.IO) {
            UpdateIssuesTask(this@PurpleIssueContentManager, issues).invoke()
        }
    }

    override fun addIssueDownloadListener(listener: IssueDownloadListener) {
        downloadListeners.add(listener)
    }

    override fun addIssueDownloadProgressListener(listener: IssueDownloadProgressListener) {
        progressListeners.add(listener)
    }

    companion object : KLogging()

    /**
     * Four event kinds, each carrying the issue it concerns.
     */
    sealed class IssueEvent {
        data class AddIssue(val issue: KioskIssue) : IssueEvent()

        data class StartDownload(val issue: KioskIssue) : IssueEvent()

        data class NeedsUpdate(val issue: KioskIssue) : IssueEvent()

        data class Skipped(val issue: KioskIssue) : IssueEvent()
    }

    /**
     * The version is kept with the state so that a cached entry is reused only when it was
     * computed for the version being asked about.
     */
    data class CachedIssueState(
        val contentId: String,
        val version: Int,
        val issueState: IssueState
    )
}

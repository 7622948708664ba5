/*
 * Refreshes the kiosk catalog. It fetches the catalog from the API and converts it, updates
 * purchases, and, before the first recorded sync, migrates old issue folders from external
 * storage. It then deletes downloaded issues missing from the new catalog, records the sync time,
 * stores the catalog, refreshes the state of each download and deletes the issues the synchronizer
 * reports as removed. The sync state is set to loading at the start and to success or error at the
 * end, and any exception becomes an error state. A stored last-sync time of -1 means no sync has
 * been saved yet.
 */
package com.raltalor.purple.android.app.purple.kiosk.catalog

import android.app.Application
import androidx.preference.PreferenceManager
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl
import com.raltalor.purple.android.common.logging.TimingLogger
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.internal.persistence.PersistentDataService
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.purple.ArticleBundleFactory
import com.raltalor.purple.android.kiosk.purple.KioskSyncState
import com.raltalor.purple.android.kiosk.purple.ErrorType
import com.raltalor.purple.android.kiosk.purple.KioskIssueResolver
import com.raltalor.purple.android.kiosk.purple.KioskSynchronizer
import com.raltalor.purple.android.kiosk.purple.api.KioskAPI
import com.raltalor.purple.android.kiosk.purple.database.CatalogRepository
import com.raltalor.purple.android.kiosk.purple.model.ContentIds
import com.raltalor.purple.android.kiosk.purple.model.KioskConverter
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.io.FileFilter
import mu.KLogging
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.FileFilterUtils

/** @suppress */
class KioskUpdater(
    private val application: Application,
    private val purpleKioskManager: KioskManagerImpl,
    private val kioskAPI: KioskAPI,
    private val kioskPurchasesManager: KioskPurchasesManager,
    private val issueContentManager: IssueContentManager,
    private val persistentDataService: PersistentDataService,
    private val kioskSynchronizer: KioskSynchronizer,
    private val databaseCatalogRepository: CatalogRepository
) : KioskUpdateOperation {

    /**
     * Runs synchronously: the network call and the RxJava blocking calls hold the calling thread
     * until each finishes.
     */
    override fun update() {
        try {
            val trace = TimingLogger.create(logger, "updateKioskOnline", false)
            logger.debug("Kiosk update started")
            purpleKioskManager
                .setSyncState(KioskSyncState.loading())
            trace.addSplit("currentKiosk")
            // create request
            val kioskCall = kioskAPI.getKiosk(mutableMapOf())
            // execute network call
            val kioskResponse = kioskCall.execute()
            trace.addSplit("kioskCall.execute()")
            // A non-successful response goes to the else branch, which reports the HTTP status
            // code in an error state.
            if (kioskResponse.isSuccessful) {
                // An empty body throws, and the outer catch turns that into an error state.
                val kioskBody = kioskResponse.body() ?: throw IllegalStateException("No kiosk returned")
                trace.addSplit("kioskResponse.body()")
                val kiosk = KioskConverter.toKiosk(kioskBody)
                ArticleBundleFactory.setForeignKeyRelations(kiosk)
                trace.addSplit("setForeignKeyRelations")
                kioskPurchasesManager.updateFromSnapshot(kiosk)
                trace.addSplit("mKioskPurchasesManager.onKioskUpdated")
                // The default of -1 means saveLastSyncTime has never run, so old folders are
                // migrated only on the first sync that gets this far.
                if (getLastSyncTime() == -1L) {
                    migrateOldIssues(kiosk)
                    trace.addSplit("migrateOldIssues")
                }
                val downloads = issueContentManager.getPackageEntries()
                for (download in downloads) {
                    val issueId = ContentIds.toIssueId(download.contentId())
                    // A package entry with no issue row in the database throws, which aborts the
                    // whole update into the error state.
                    val issue = databaseCatalogRepository.getIssue(issueId).blockingGet()
                        ?: throw IllegalStateException("Download cannot exist without issue")
                    val existingIssue =
                        ArticleBundleFactory.findIssue(kiosk, issueId)
                    // Issue is no longer part of the kiosk
                    if (existingIssue == null) {
                        purpleKioskManager.deleteIssue(issue, true).blockingAwait()
                    }
                }
                trace.addSplit("restart Downloads")
                // The time is saved before storing and synchronizing, so a later failure still
                // reports a previous sync as present in its error state.
                saveLastSyncTime()
                storeKiosk(kiosk)
                trace.addSplit("KioskSyncEvent -> KioskAvailable")
                val issuesWithDownload = issueContentManager.getAllPackages()
                val synchronizedIssues = issuesWithDownload.map {
                    // Each installed package is paired with the issue resolved from the new kiosk
                    // by its converted id, and that pair drives refreshIssueState.
                    it to KioskIssueResolver.resolveIssue(kiosk, ContentIds.toIssueId(it.id))
                }
                for ((download, issue) in synchronizedIssues) {
                    issueContentManager.refreshIssueState(download, issue)
                }
                // Each synchronization result is flattened into its deletedIssues, and each of
                // those issues is deleted in turn.
                kioskSynchronizer.syncObservable(kiosk)
                    .flatMap(SynchronizationResultMapper)
                    .flatMapCompletable { purpleKioskManager.deleteIssue(it, true) }
                    .blockingAwait()
                trace.addSplit("mKioskSynchronizationStrategy.synchronize")
                trace.dumpToLog()
                logger.debug("Kiosk update finished: success")
                purpleKioskManager
                    .setSyncState(KioskSyncState.success(true))
            } else {
                val exception = Exception(String.format("Could not load remoteKiosk: %s", kioskResponse.code()))
                purpleKioskManager
                    .setSyncState(KioskSyncState.error(ErrorType.OTHER, exception, getLastSyncTime() != -1L))
                logger.debug("Kiosk update finished: failed: {}", exception.message)
            }
        } catch (exception: Exception) {
            logger.debug("Kiosk update finished: error: {}", exception.message)
            purpleKioskManager
                .setSyncState(
                    KioskSyncState.error(
                        ErrorType.OTHER,
                        exception,
                        getLastSyncTime() != -1L
                    )
                )
        }
    }

    /**
     * Synchronizes the catalog first and only then notifies that the kiosk is available.
     */
    private fun storeKiosk(kiosk: Kiosk) {
        kioskSynchronizer.synchronize(kiosk)
        purpleKioskManager.notifyKioskAvailable()
    }

    /**
     * Scans the top-level directories of external files, skipping ones named content and
     * bookmarks, and treats each subfolder as an issue named by its sku. A folder is imported only
     * when its stored version preference matches the kiosk issue version and it is not empty.
     * Every folder is deleted either way, and any exception is logged and not rethrown, so the
     * update continues.
     */
    private fun migrateOldIssues(kiosk: Kiosk) {
        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(application)
            val directoriesFilter = FileFilterUtils.and(
                FileFilterUtils.directoryFileFilter(),
                FileFilterUtils.and(
                    FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter("content")),
                    FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter("bookmarks"))
                )
            )
            // If external storage is unavailable, getExternalFilesDir returns null and the result
            // is an empty array, so nothing is migrated.
            val oldIssues = application.getExternalFilesDir(null)?.listFiles(directoriesFilter as FileFilter).orEmpty()
            for (oldIssuesDir in oldIssues) {
                val directories = oldIssuesDir.listFiles(FileFilterUtils.directoryFileFilter() as FileFilter) ?: continue
                for (issueFolder in directories) {
                    val sku = issueFolder.name
                    val issue = ArticleBundleFactory.findIssue(kiosk, sku)
                    // The comparison is false when the issue is absent from the kiosk, because an
                    // Int never equals null; the !! below relies on this.
                    val versionAvailableLocally = preferences.getInt("${sku}_version", -1) == issue?.version
                    val isEmpty = issueFolder.list().isEmpty()
                    if (versionAvailableLocally && !isEmpty) {
                        logger.debug("Migrate old issue content")
                        issueContentManager.addLocalIssue(issue!!, issueFolder).blockingAwait()
                    }
                    logger.debug("Delete old issue directory: {}", issueFolder)
                    // deleteQuietly returns false instead of throwing, so a failed delete is only
                    // logged.
                    if (!FileUtils.deleteQuietly(issueFolder)) {
                        logger.warn("Could not delete directory: {}", issueFolder)
                    }
                }
                // The parent directory is removed after its issue subfolders have been handled.
                if (!FileUtils.deleteQuietly(oldIssuesDir)) {
                    logger.warn("Could not delete directory: {}", oldIssuesDir)
                }
            }
        } catch (e: Exception) {
            logger.error(e) { "Error during migration of old issues: ${e.message}" }
        }
    }

    private fun saveLastSyncTime() {
        persistentDataService.putLong("PURPLE_KIOSK_LAST_SYNC", System.currentTimeMillis())
    }

    private fun getLastSyncTime(): Long {
        // -1 is returned when no sync time has been stored.
        return persistentDataService.getLong("PURPLE_KIOSK_LAST_SYNC", -1L)
    }

    /**
     * Turns one synchronization result into a stream of its deleted issues for flatMap.
     */
    private object SynchronizationResultMapper : Function<KioskSynchronizer.SynchronizationResult, ObservableSource<out KioskIssue>> {
        override fun apply(synchronizationResult: KioskSynchronizer.SynchronizationResult): ObservableSource<out KioskIssue> {
            return Observable.fromIterable(synchronizationResult.deletedIssues)
        }
    }

    companion object : KLogging()
}

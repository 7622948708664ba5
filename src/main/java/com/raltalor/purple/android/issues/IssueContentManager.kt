package com.raltalor.purple.android.issues

import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.ContentStorage
import com.raltalor.purple.android.content.manager.database.PackageEntry
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File

/**
 * The downloaded content of the kiosk's items: their downloads, their states and the storages
 * they are kept in.
 */
interface IssueContentManager {

    /** Every downloaded package. */
    fun getPackageEntries(): List<PackageEntry>

    /**
     * Gives all packages at once, while getPackages takes one storage and answers asynchronously.
     */
    fun getAllPackages(): List<ContentPackage>

    fun getPackages(storage: ContentStorage): Single<List<ContentPackage>>

    suspend fun getInstalledContentIds(): List<String>

    /**
     * Null when no info exists for the content id.
     */
    fun getContentInfo(contentId: String): ContentInfo?

    /** Recomputes the package's issue state for the kiosk's item (null: the item left the kiosk). */
    fun refreshIssueState(contentPackage: ContentPackage, issue: KioskIssue?)

    /** Recomputes the states of the downloaded issues. */
    fun refreshIssues()

    /** Brings the downloads of these kiosk items up to date. */
    suspend fun updateIssues(issues: List<KioskIssue>)

    /** Adds the item's content package and downloads it. */
    fun addIssue(issue: KioskIssue): Completable

    /** Downloads the item's version in place of the one on the device. */
    fun updateIssue(issue: KioskIssue): Completable

    /** Adds an issue's content that is already on the device, in the given folder. */
    fun addLocalIssue(issue: Issue, localFolder: File): Completable

    fun stopDownload(issue: KioskIssue, silent: Boolean): Completable

    /**
     * The issue may be null here, and unlike stopDownload there is nothing to wait for.
     */
    fun cancelDownload(issue: KioskIssue?, silent: Boolean)

    /** Removes the item's downloaded content. */
    fun removeIssue(issue: KioskIssue?, silent: Boolean): Completable

    /** Deletes the item's downloaded content, stopping its download first. */
    fun deleteIssue(issue: KioskIssue): Completable

    /**
     * Returns nothing, while deleteIssueFiles works on one storage and gives a Completable.
     */
    fun removeIssueFiles(issue: KioskIssue)

    fun deleteIssueFiles(storage: ContentStorage, issue: KioskIssue): Completable

    fun resetContent(contentId: String): Completable

    /**
     * The same state is read three ways, as a stream, a direct read and a suspending read. Each is
     * keyed by content id and version.
     */
    fun observeIssueState(contentId: String, contentVersion: Int): Observable<IssueState>

    fun getIssueState(contentId: String, contentVersion: Int): IssueState

    suspend fun getIssueStateSuspending(contentId: String, contentVersion: Int): IssueState

    /**
     * Pair each add with its remove.
     */
    fun addIssueStateListener(issueStateListener: DownloadProgressListener)

    fun removeIssueStateListener(issueStateListener: DownloadProgressListener)

    fun addIssueDownloadListener(listener: IssueDownloadListener)

    fun removeIssueDownloadListener(listener: IssueDownloadListener)

    fun addIssueDownloadProgressListener(listener: IssueDownloadProgressListener)

    fun removeIssueDownloadProgressListener(listener: IssueDownloadProgressListener)

    /** The storage the issues are downloaded into: the chosen one while it is there, else the first available. */
    fun getSelectedStorage(): ContentStorage

    fun getStorages(): List<ContentStorage>

    /**
     * A Maybe, so it may complete without a storage for that id.
     */
    fun getStorage(id: String): Maybe<ContentStorage>

    fun getDefaultStorage(): Single<ContentStorage>

    fun isStorageAvailable(storage: ContentStorage): Single<Boolean>
}

package com.raltalor.purple.android.content

import com.raltalor.purple.android.content.manager.DatabaseAccess
import com.raltalor.purple.android.content.manager.NetworkMonitor
import com.raltalor.purple.android.content.manager.database.ContentFile
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.ContentStorage
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.PackageEntry
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.OkHttpClient
import java.io.File

/**
 * Manages the app's downloaded content packages: adds and indexes them, downloads their files into
 * a storage, reports their state and deletes them.
 */
interface ContentManager {

    /** Every change to a package: added, updated, removed, stopped and each state change. */
    val contentPackageEvents: Flowable<ContentPackageEvent>

    /**
     * Indexing fails until this has been called once.
     */
    fun setUrlProvider(contentSettings: ContentSettings)

    /**
     * Null until setUrlProvider has been called.
     */
    fun getContentSettings(): ContentSettings?

    fun getHttpClient(): OkHttpClient

    fun getDatabaseAccess(): DatabaseAccess

    fun getNetworkMonitor(): NetworkMonitor

    /**
     * Listeners are kept in a set, so adding one twice keeps a single copy. None is ever removed.
     */
    fun registerListener(listener: ContentManagerListener)

    /**
     * Kept in a set like the state listeners.
     */
    fun registerDownloadListener(listener: ContentPackageDownloadListener)

    /** Adds a package in [storage], then indexes and downloads it in the background. */
    fun addPackage(storage: ContentStorage, contentPackage: ContentPackage, bundles: List<PackageBundle>): Completable

    /** Replaces the other versions of the package's content by this one, then indexes and downloads it. */
    fun updatePackage(contentPackage: ContentPackage, bundles: List<PackageBundle>): Completable

    /** Indexes a package again (after a failed indexing) and downloads it. */
    fun reindexPackage(contentPackage: ContentPackage): Completable

    /** Adds a package whose files lie in [folder] as they would in its package folder. */
    fun addLocalPackage(storage: ContentStorage, contentPackage: ContentPackage, bundles: List<PackageBundle>, folder: File): Completable

    /** Stops the queued or running downloads of [contentId]; true when there was one. */
    fun stopDownload(contentId: String): Single<Boolean>

    /** Deletes every version of [contentId] with its files. */
    fun deletePackage(contentId: String): Completable

    /**
     * Does nothing when that version is not stored.
     */
    fun deletePackageVersion(contentId: String, version: Int): Completable

    /**
     * Deletes [contentPackage] as given, without looking it up first.
     */
    fun removePackage(contentPackage: ContentPackage): Completable

    /** Deletes the files of every version of [contentId] and downloads them again. */
    fun resetContent(contentId: String): Completable

    /**
     * True when any version of [contentId] is stored, in any install state.
     */
    fun containsPackage(contentId: String): Boolean

    /** The newest version of [contentId], if any. */
    fun findPackage(contentId: String): ContentPackage?

    fun getPackage(contentId: String): Maybe<ContentPackage>

    /**
     * Packages whose storage id is that of [storage], whether or not it is available now.
     */
    fun getPackages(storage: ContentStorage): Single<List<ContentPackage>>

    /**
     * Blocks on the database.
     */
    fun getAllPackages(): List<ContentPackage>

    /**
     * Ids of packages with at least one complete version, each id listed once.
     */
    suspend fun getInstalledContentIds(): List<String>

    fun getFiles(contentId: String, version: Int): List<ContentFile>

    /** The packages that have a download (queued, running, stopped or failed). */
    fun getPackageEntries(): List<PackageEntry>

    /**
     * Blocks on the database. The suspending and Single forms below run it off the caller's
     * thread.
     */
    fun getPackageState(contentId: String, version: Int): ContentPackageState

    suspend fun getPackageStateSuspending(contentId: String, version: Int): ContentPackageState

    fun loadPackageState(contentId: String, version: Int): Single<ContentPackageState>

    /** The installed (or installing) newest version of [contentId], to read its files. */
    fun getContentInfo(contentId: String): ContentInfo?

    fun getStorage(id: String): Maybe<ContentStorage>

    /**
     * The internal storage first, then the external one when the platform provides it.
     */
    fun getStorages(): Single<List<ContentStorage>>

    /**
     * Emits one list, filtered by availability when it is subscribed to.
     */
    fun getAvailableStorages(): Observable<List<ContentStorage>>

    fun isStorageAvailable(storage: ContentStorage): Single<Boolean>

    /**
     * Always the internal storage.
     */
    fun getDefaultStorage(): Single<ContentStorage>
}

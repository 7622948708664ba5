/*
 * Turns requests to add, update, reindex, reset, stop and delete content packages into database
 * writes and queued download tasks, and turns each recorded state change into listener calls and
 * events. Work goes through queue, which reuses or creates the package's downloader, marks its
 * download QUEUED and unpaused, and enqueues a task. run then reloads the package, indexes it when
 * it has no file list yet and hands the task to the downloader. DatabaseAccess calls
 * onPackageChanged after each install or download state write. No package can be indexed before
 * setUrlProvider is called.
 */
package com.raltalor.purple.android.content.manager

import android.content.Context
import android.net.ConnectivityManager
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
import com.raltalor.purple.android.content.PackageInstallState
import com.raltalor.purple.android.content.manager.database.ContentFile
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.ContentStorage
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.PackageBundleUtils
import com.raltalor.purple.android.content.manager.database.PackageEntry
import com.raltalor.purple.android.content.manager.downloads.ContentPackageDownloaderImpl
import com.raltalor.purple.android.content.manager.downloads.DownloadManager
import com.raltalor.xar.HttpException
import com.raltalor.xar.HttpXarSource
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import mu.KLogging
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * The app's [ContentManager]: one per process. Packages, their files and downloads are kept in the
 * content database; a package added is indexed (its archives' tables of contents are read into
 * the file list) and downloaded by a [ContentPackageDownloaderImpl] on the [DownloadManager]'s
 * thread. It hears each downloader and passes start, stop, progress and failure on to its
 * download listeners, and each change of a package's state on to its listeners and events.
 */
class ContentManagerImpl internal constructor(
    private val context: Context,
    private val httpClient: OkHttpClient = OkHttpClient()
) : ContentManager, ContentPackageDownloadListener {

    /**
     * DatabaseAccess calls onPackageChanged directly after each package or download row write, so
     * state reports run on the writing thread, including the download thread.
     */
    private val databaseAccess = DatabaseAccess(context, ::onPackageChanged)

    private val networkMonitor = NetworkMonitor(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    /**
     * Its executor has one daemon thread; whatever DownloadManager runs there runs one at a time
     * and does not keep the process alive.
     */
    private val downloadManager = DownloadManager(Executors.newSingleThreadExecutor(daemonThreads("content-downloads")))

    /** Runs a package's file downloads, a few at a time. */
    private val fileDispatcher =
        Executors.newFixedThreadPool(PARALLEL_FILE_DOWNLOADS, daemonThreads("content-files")).asCoroutineDispatcher()

    /**
     * Set by setUrlProvider and read by index on the download thread. While it is null, index
     * fails with an IllegalArgumentException, which is recorded as an indexing failure.
     */
    @Volatile
    private var contentSettings: ContentSettings? = null

    /**
     * Listeners may register while another thread is calling them; each pass works on a snapshot,
     * and a listener registered twice is held once.
     */
    private val listeners = CopyOnWriteArraySet<ContentManagerListener>()

    private val downloadListeners = CopyOnWriteArraySet<ContentPackageDownloadListener>()

    /**
     * onNext is called from the download thread, from database callbacks and from callers'
     * schedulers; serializing keeps those calls from overlapping. Nothing is replayed to late
     * subscribers.
     */
    private val events: FlowableProcessor<ContentPackageEvent> = PublishProcessor.create<ContentPackageEvent>().toSerialized()

    /**
     * One downloader per package, created on first need and removed only by delete; a getOrPut
     * race may build a spare downloader, but only one is kept.
     */
    private val downloaders = ConcurrentHashMap<ContentPackage, ContentPackageDownloaderImpl>()

    /** The last state reported for each package version, with the package. */
    private val states = HashMap<Pair<String, Int>, Pair<ContentPackage, ContentPackageState>>()

    /**
     * Internal storage is always present and first; external storage is added only when Android
     * returns an external files folder.
     */
    private val storages: List<ContentStorage> = listOfNotNull(
        ContentStorage(INTERNAL_STORAGE, File(context.filesDir, CONTENT_FOLDER)),
        context.getExternalFilesDir(null)?.let { ContentStorage(EXTERNAL_STORAGE, File(it, CONTENT_FOLDER)) }
    )

    override val contentPackageEvents: Flowable<ContentPackageEvent>
        get() = events

    /** Sets where bundles are downloaded from; the first time, downloads left unfinished go on. */
    override fun setUrlProvider(contentSettings: ContentSettings) {
        // Only the first call resumes downloads; later calls just replace the resolver.
        val first = this.contentSettings == null
        this.contentSettings = contentSettings
        if (first) {
            // Resuming reads the database, so it runs on the io scheduler; errors are only logged.
            Completable.fromAction { resumeDownloads() }.subscribeOn(Schedulers.io())
                .subscribe({}, { logger.warn(it) { "Cannot resume downloads" } })
        }
    }

    /** Queues again the downloads that were queued or running, and not paused, when the process ended. */
    private fun resumeDownloads() {
        // Among packages that are not COMPLETE, an unpaused download row in QUEUED, DOWNLOADING or
        // CANCELLING is queued again. For example, DOWNLOADING with paused 0 is requeued, while
        // FAILED, IDLE, a paused row or no row at all is left alone.
        databaseAccess.getAllPackages().filter { it.installState != PackageInstallState.COMPLETE }.forEach { contentPackage ->
            val download = databaseAccess.getDownload(contentPackage)
            if (download != null && !download.isPaused && download.state != DownloadState.IDLE && download.state != DownloadState.FAILED) {
                queue(contentPackage, storageOf(contentPackage))
            }
        }
    }

    override fun getContentSettings(): ContentSettings? = contentSettings

    override fun getHttpClient(): OkHttpClient = httpClient

    override fun getDatabaseAccess(): DatabaseAccess = databaseAccess

    override fun getNetworkMonitor(): NetworkMonitor = networkMonitor

    override fun registerListener(listener: ContentManagerListener) {
        listeners.add(listener)
    }

    override fun registerDownloadListener(listener: ContentPackageDownloadListener) {
        downloadListeners.add(listener)
    }

    // adding and downloading

    override fun addPackage(storage: ContentStorage, contentPackage: ContentPackage, bundles: List<PackageBundle>): Completable =
        Completable.fromAction {
            logger.info { "[${contentPackage.name}] add package with ${bundles.size} bundles in ${storage.id}" }
            // The stored copy always starts UNKNOWN, so run indexes it; an existing row with the
            // same id and version is replaced.
            databaseAccess.insertPackage(withInstallState(contentPackage, PackageInstallState.UNKNOWN), bundles)
            // With its storage available, the insert has already reported NotInstalled to
            // Indexing(isQueued = true), so listeners see that change before this event. queue's
            // download writes leave the state unchanged and report nothing.
            events.onNext(ContentPackageEvent.ContentPackageAdded(contentPackage))
            queue(contentPackage, storage)
        }

    override fun updatePackage(contentPackage: ContentPackage, bundles: List<PackageBundle>): Completable =
        Completable.fromAction {
            val storage = storageOf(contentPackage)
            // Each stored version of this id that is not equal to the given package is deleted
            // first, folder and rows.
            databaseAccess.getPackages(contentPackage.id).filter { it != contentPackage }.forEach { delete(it) }
            databaseAccess.insertPackage(withInstallState(contentPackage, PackageInstallState.UNKNOWN), bundles)
            events.onNext(ContentPackageEvent.ContentPackageUpdated(contentPackage))
            queue(contentPackage, storage)
        }

    override fun reindexPackage(contentPackage: ContentPackage): Completable = Completable.fromAction {
        // UNKNOWN makes run index again, and index replaces the file list with every file MISSING.
        databaseAccess.setInstallState(contentPackage, PackageInstallState.UNKNOWN)
        queue(contentPackage, storageOf(contentPackage))
    }

    override fun addLocalPackage(
        storage: ContentStorage,
        contentPackage: ContentPackage,
        bundles: List<PackageBundle>,
        folder: File
    ): Completable = Completable.fromAction {
        val packageFolder = PackageBundleUtils.getPackageFolder(storage, contentPackage)
        val files = bundles.flatMap { bundle ->
            val source = File(folder, if (PackageBundleUtils.isEntry(bundle)) bundle.id else bundle.name)
            source.walkTopDown().filter { it.isFile }.map { file ->
                val path = file.relativeTo(folder).invariantSeparatorsPath
                // All files are copied before any row is written, so a failed copy ends the
                // Completable with an error and stores no package.
                file.copyTo(File(packageFolder, path), overwrite = true)
                ContentFile(bundle.id, path, file.length(), FileState.COMPLETE, ContentFiles.typeOf(path))
            }.toList()
        }
        // The package is never queued and gets no download row: it goes straight from INDEXING to
        // COMPLETE, reporting Indexing and then Installed.
        databaseAccess.insertPackage(withInstallState(contentPackage, PackageInstallState.INDEXING), bundles)
        databaseAccess.setFiles(contentPackage, files)
        databaseAccess.setInstallState(contentPackage, PackageInstallState.COMPLETE)
        events.onNext(ContentPackageEvent.ContentPackageAdded(contentPackage))
    }

    private fun queue(contentPackage: ContentPackage, storage: ContentStorage) {
        val downloader = downloaders.getOrPut(contentPackage) { createDownloader(contentPackage, storage) }
        // Stored before enqueueing, so if the process ends before the task runs, resumeDownloads
        // queues it again.
        databaseAccess.setDownloadState(contentPackage, DownloadState.QUEUED)
        databaseAccess.setDownloadPaused(contentPackage, false)
        downloadManager.enqueue(contentPackage) { task -> run(task, downloader) }
    }

    private fun run(task: DownloadManager.DownloadTask, downloader: ContentPackageDownloaderImpl) {
        // Read again because the task's copy may hold an old install state; a package deleted
        // since queueing is skipped.
        val contentPackage = databaseAccess.getPackage(task.contentPackage.id, task.contentPackage.version) ?: return
        // UNKNOWN was never indexed, INDEXING was cut off and INDEXING_FAILED is retried; each of
        // them is indexed before downloading.
        if (contentPackage.installState == PackageInstallState.UNKNOWN ||
            contentPackage.installState == PackageInstallState.INDEXING ||
            contentPackage.installState == PackageInstallState.INDEXING_FAILED
        ) {
            if (!index(contentPackage, downloader)) return
        }
        // A stopDownload during indexing sets paused, and this check keeps the download from
        // starting.
        if (databaseAccess.getDownload(contentPackage)?.isPaused == true) return
        try {
            // download blocks until the package is done, cancelled or failed; an exception from it
            // is only logged here.
            downloader.download(task)
        } catch (e: Exception) {
            logger.warn { "[${contentPackage.name}] download failed: $e" }
        }
    }

    /**
     * Lists the package's files: each archive's entries from its table of contents, each asset as
     * one file. A failure is recorded with its cause and reported to the download listeners.
     */
    private fun index(contentPackage: ContentPackage, downloader: ContentPackageDownloader): Boolean {
        logger.info { "[${contentPackage.name}] indexing" }
        // Stored first so the state reads Indexing(isQueued = false) while the tables of contents
        // are fetched.
        databaseAccess.setInstallState(contentPackage, PackageInstallState.INDEXING)
        try {
            val settings = requireNotNull(contentSettings) { "No URL provider set" }
            val files = databaseAccess.getPackageBundles(contentPackage).flatMap { bundle ->
                if (PackageBundleUtils.isEntry(bundle)) {
                    // Each entry bundle's table of contents is read over HTTP from its resolved
                    // URL; every entry becomes a MISSING file typed by its name, e.g. toc.json as
                    // METADATA.
                    HttpXarSource(settings.resolve(bundle).toString(), httpClient).entries.map { entry ->
                        val path = entry.getFileName(bundle.id)
                        ContentFile(bundle.id, path, entry.size, FileState.MISSING, ContentFiles.typeOf(path))
                    }
                } else {
                    listOf(ContentFile(bundle.id, bundle.name, bundle.size, FileState.MISSING, ContentFiles.typeOf(bundle.name)))
                }
            }
            // Replaces the old list; with no bundles the list is empty and the package still
            // becomes INCOMPLETE.
            databaseAccess.setFiles(contentPackage, files)
            databaseAccess.setInstallState(contentPackage, PackageInstallState.INCOMPLETE)
            return true
        } catch (e: Exception) {
            // An HttpException still left after mapException is translated again by
            // fromHttpException.
            val error = DownloadErrors.mapException(e).let { if (it is HttpException) DownloadErrors.fromHttpException(it) else it }
            logger.warn { "[${contentPackage.name}] indexing failed: $error" }
            // Listeners are told before anything is stored, so during their calls the state still
            // reads Indexing; afterwards it reads IndexingFailed with the recorded cause.
            onDownloadFailed(downloader, contentPackage, DownloadException(error))
            databaseAccess.setDownloadFailure(contentPackage, DownloadErrors.getFailureCause(error))
            databaseAccess.setInstallState(contentPackage, PackageInstallState.INDEXING_FAILED)
            return false
        }
    }

    private fun createDownloader(contentPackage: ContentPackage, storage: ContentStorage) =
        ContentPackageDownloaderImpl(this, contentPackage, storage, this, fileDispatcher)

    /**
     * getContentInfo uses this, so asking for info creates a downloader without queueing anything.
     */
    private fun downloaderOf(contentPackage: ContentPackage) =
        downloaders.getOrPut(contentPackage) { createDownloader(contentPackage, storageOf(contentPackage)) }

    // stopping and deleting

    override fun stopDownload(contentId: String): Single<Boolean> = Single.fromCallable {
        // Only versions with a DownloadManager task are stopped, and the result is true when there
        // was at least one. Each is marked paused first, so neither run nor resumeDownloads starts
        // it again.
        databaseAccess.getPackages(contentId).filter { downloadManager.getTask(it) != null }.onEach { contentPackage ->
            databaseAccess.setDownloadPaused(contentPackage, true)
            // A waiting task is dropped and its Stopped event is emitted here; a running one is
            // cancelled and waited for.
            if (downloadManager.cancelQueued(contentPackage)) {
                databaseAccess.setDownloadState(contentPackage, DownloadState.QUEUED)
                events.onNext(ContentPackageEvent.ContentPackageStopped(contentPackage))
            } else {
                downloaders[contentPackage]?.cancel(true)
            }
        }.isNotEmpty()
    }

    override fun deletePackage(contentId: String): Completable =
        Completable.fromAction { databaseAccess.getPackages(contentId).forEach { delete(it) } }

    override fun deletePackageVersion(contentId: String, version: Int): Completable =
        Completable.fromAction { databaseAccess.getPackage(contentId, version)?.let { delete(it) } }

    override fun removePackage(contentPackage: ContentPackage): Completable = Completable.fromAction { delete(contentPackage) }

    /** Stops the package's download, deletes its folder and its rows. */
    private fun delete(contentPackage: ContentPackage) {
        logger.info { "[${contentPackage.name}] delete" }
        // First the queued task is dropped, then the running download is cancelled and waited for,
        // and only then are the folder and rows deleted.
        downloadManager.cancelQueued(contentPackage)
        downloaders.remove(contentPackage)?.cancel(true)
        PackageBundleUtils.getPackageFolder(storageOf(contentPackage), contentPackage).deleteRecursively()
        // onPackageChanged then finds no row, takes the package from its last report and reports
        // NotInstalled.
        databaseAccess.deletePackage(contentPackage)
        events.onNext(ContentPackageEvent.ContentPackageRemoved(contentPackage))
    }

    override fun resetContent(contentId: String): Completable = Completable.fromAction {
        // Unlike reindexPackage, this keeps the file list: files are marked MISSING, progress is
        // set to 0 and the state to INCOMPLETE. run then skips indexing and downloads everything
        // again with the kept downloader.
        databaseAccess.getPackages(contentId).forEach { contentPackage ->
            downloadManager.cancelQueued(contentPackage)
            downloaders[contentPackage]?.cancel(true)
            val storage = storageOf(contentPackage)
            PackageBundleUtils.getPackageFolder(storage, contentPackage).deleteRecursively()
            databaseAccess.resetFiles(contentPackage)
            databaseAccess.setDownloadProgress(contentPackage, 0)
            databaseAccess.setInstallState(contentPackage, PackageInstallState.INCOMPLETE)
            queue(contentPackage, storage)
        }
    }

    // queries

    override fun containsPackage(contentId: String): Boolean = databaseAccess.getPackages(contentId).isNotEmpty()

    /**
     * Rows come newest version first, so this is the highest stored version.
     */
    override fun findPackage(contentId: String): ContentPackage? = databaseAccess.getPackages(contentId).firstOrNull()

    override fun getPackage(contentId: String): Maybe<ContentPackage> = Maybe.fromCallable { findPackage(contentId) }

    override fun getPackages(storage: ContentStorage): Single<List<ContentPackage>> =
        Single.fromCallable { databaseAccess.getPackagesInStorage(storage.id) }

    override fun getAllPackages(): List<ContentPackage> = databaseAccess.getAllPackages()

    override suspend fun getInstalledContentIds(): List<String> = withContext(Dispatchers.IO) {
        // An id with several COMPLETE versions is listed once.
        getAllPackages().filter { it.installState == PackageInstallState.COMPLETE }.map { it.id }.distinct()
    }

    override fun getFiles(contentId: String, version: Int): List<ContentFile> = databaseAccess.getFiles(contentId, version)

    override fun getPackageEntries(): List<PackageEntry> = databaseAccess.getDownloadEntries()

    override fun getPackageState(contentId: String, version: Int): ContentPackageState {
        val contentPackage = databaseAccess.getPackage(contentId, version) ?: return ContentPackageState.NotInstalled
        // Checked before the install state. Unlike storageOf there is no fallback, so an unmatched
        // storage id also gives TemporarilyUnavailable.
        if (storages.none { it.id == contentPackage.storageId && it.isAvailable }) {
            return ContentPackageState.TemporarilyUnavailable
        }
        val download = databaseAccess.getDownload(contentPackage)
        return when (contentPackage.installState) {
            // A download paused before its package was indexed waits no longer: it shows as paused.
            PackageInstallState.UNKNOWN -> if (download?.isPaused == true) {
                ContentPackageState.Downloading(download.state, true, download.progress, download.failureCause)
            } else {
                ContentPackageState.Indexing(isQueued = true)
            }
            PackageInstallState.INDEXING -> ContentPackageState.Indexing(isQueued = false)
            PackageInstallState.INDEXING_FAILED -> ContentPackageState.IndexingFailed(download?.failureCause)
            // With no download row this gives Downloading(IDLE, false, 0, null).
            PackageInstallState.INCOMPLETE -> ContentPackageState.Downloading(
                download?.state ?: DownloadState.IDLE,
                download?.isPaused ?: false,
                download?.progress ?: 0,
                download?.failureCause
            )
            PackageInstallState.COMPLETE -> ContentPackageState.Installed
        }
    }

    override suspend fun getPackageStateSuspending(contentId: String, version: Int): ContentPackageState =
        withContext(Dispatchers.IO) { getPackageState(contentId, version) }

    override fun loadPackageState(contentId: String, version: Int): Single<ContentPackageState> =
        Single.fromCallable { getPackageState(contentId, version) }

    override fun getContentInfo(contentId: String): ContentInfo? {
        // Takes the newest version that is INCOMPLETE or COMPLETE, so an indexed older version
        // serves while a newer one indexes.
        val contentPackage = databaseAccess.getPackages(contentId).firstOrNull {
            it.installState == PackageInstallState.INCOMPLETE || it.installState == PackageInstallState.COMPLETE
        } ?: return null
        return ContentInfo(contentPackage, PackageBundleUtils.getPackageFolder(storageOf(contentPackage), contentPackage), downloaderOf(contentPackage))
    }

    // storages

    override fun getStorage(id: String): Maybe<ContentStorage> = Maybe.fromCallable { storages.firstOrNull { it.id == id } }

    override fun getStorages(): Single<List<ContentStorage>> = Single.just(storages)

    override fun getAvailableStorages(): Observable<List<ContentStorage>> =
        Observable.fromCallable { storages.filter { it.isAvailable } }

    override fun isStorageAvailable(storage: ContentStorage): Single<Boolean> = Single.fromCallable { storage.isAvailable }

    /**
     * This is always the internal storage.
     */
    override fun getDefaultStorage(): Single<ContentStorage> = Single.just(storages.first())

    private fun storageOf(contentPackage: ContentPackage): ContentStorage =
        storages.firstOrNull { it.id == contentPackage.storageId } ?: storages.first()

    private fun daemonThreads(name: String) = ThreadFactory { Thread(it, name).apply { isDaemon = true } }

    private fun withInstallState(contentPackage: ContentPackage, installState: PackageInstallState) = ContentPackage(
        contentPackage.id, contentPackage.version, contentPackage.contentSize, contentPackage.storageId, installState
    )

    // listeners

    /** Reports a package's new state to the listeners and events when it differs from the last one. */
    private fun onPackageChanged(contentId: String, version: Int) {
        // The lock guards the HashMap and keeps each read, compare and report step whole, so two
        // reports for one version cannot interleave; listeners run while the lock is held.
        synchronized(states) {
            val key = contentId to version
            // After a delete the row is gone, so the package from the last report stands in; a
            // version never reported before reports nothing.
            val contentPackage = databaseAccess.getPackage(contentId, version) ?: states[key]?.first ?: return
            // The state is recomputed from the database, so one report may cover several writes,
            // and writes that leave the state unchanged report nothing.
            val newState = getPackageState(contentId, version)
            val oldState = states[key]?.second ?: ContentPackageState.NotInstalled
            // A version reported as NotInstalled leaves the map.
            if (newState == ContentPackageState.NotInstalled) states.remove(key) else states[key] = contentPackage to newState
            // States compare by value, so a progress step inside Downloading, e.g. 40 to 41,
            // counts as a change.
            if (newState != oldState) {
                listeners.forEach { it.onContentPackageStateChanged(contentPackage, oldState, newState, null) }
                events.onNext(ContentPackageEvent.ContentPackageStateChanged(contentPackage, newState))
            }
        }
    }

    override fun onDownloadStarted(contentPackageDownloader: ContentPackageDownloader, contentPackage: ContentPackage) {
        downloadListeners.forEach { it.onDownloadStarted(contentPackageDownloader, contentPackage) }
    }

    override fun onDownloadStopped(contentPackageDownloader: ContentPackageDownloader, contentPackage: ContentPackage) {
        downloadListeners.forEach { it.onDownloadStopped(contentPackageDownloader, contentPackage) }
        // Besides the listeners, the event stream also gets a Stopped event.
        events.onNext(ContentPackageEvent.ContentPackageStopped(contentPackage))
    }

    override fun onDownloadProgress(contentPackage: ContentPackage, percentage: Int, bytesPerSecond: Long, secondsRemaining: Long) {
        // Stored first; that write may report a new state before the download listeners hear of
        // the progress.
        databaseAccess.setDownloadProgress(contentPackage, percentage)
        downloadListeners.forEach { it.onDownloadProgress(contentPackage, percentage, bytesPerSecond, secondsRemaining) }
    }

    override fun onDownloadFailed(contentPackageDownloader: ContentPackageDownloader, contentPackage: ContentPackage, throwable: Throwable) {
        downloadListeners.forEach { it.onDownloadFailed(contentPackageDownloader, contentPackage, throwable) }
    }

    companion object : KLogging() {
        private const val INTERNAL_STORAGE = "internal"
        private const val EXTERNAL_STORAGE = "external"
        private const val CONTENT_FOLDER = "content"
        private const val PARALLEL_FILE_DOWNLOADS = 3

        /**
         * Double-checked: the volatile read skips the lock once the instance is set, and the check
         * inside the lock stops two threads from both creating one.
         */
        @Volatile
        private var instance: ContentManagerImpl? = null

        @JvmStatic
        fun getInstance(context: Context): ContentManagerImpl =
            instance ?: synchronized(this) {
                // The application context is kept, so the singleton holds no Activity.
                instance ?: ContentManagerImpl(context.applicationContext).also { instance = it }
            }
    }
}

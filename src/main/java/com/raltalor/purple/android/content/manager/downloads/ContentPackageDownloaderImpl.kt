/*
 * Downloads the files of one content package into its folder on storage, either by fetching whole
 * bundle files over HTTP or by extracting single entries from a remote archive, and records each
 * file's state and the package's progress in the database. download() marks the package as
 * downloading, builds a Tachometer over the total size and hands off to performDownload, which
 * rechecks files already marked complete against the disk and then launches one coroutine per
 * remaining file, smallest first. ensureFileAvailable and ensureMetadataAvailable fetch single
 * files on demand, sharing the per-path locks and the cached archive sources with full downloads.
 * A CancellationSignal, replaced after each download, is checked before each file and on every
 * progress report; cancel() trips it and can wait until download() has finished.
 */
package com.raltalor.purple.android.content.manager.downloads

import androidx.core.os.CancellationSignal
import androidx.core.os.OperationCanceledException
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.raltalor.purple.android.commons.network.OfflineException
import com.raltalor.purple.android.content.ContentPackageDownloader
import com.raltalor.purple.android.content.ContentPackageDownloadListener
import com.raltalor.purple.android.content.DownloadException
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.FileState
import com.raltalor.purple.android.content.NotEnoughFreeSpaceException
import com.raltalor.purple.android.content.PackageInstallState
import com.raltalor.purple.android.content.ContentManager
import com.raltalor.purple.android.content.manager.DownloadErrors
import com.raltalor.purple.android.content.manager.DatabaseAccess
import com.raltalor.purple.android.content.manager.FileDownloader
import com.raltalor.purple.android.content.manager.ProgressInputStream
import com.raltalor.purple.android.content.manager.Tachometer
import com.raltalor.purple.android.content.manager.database.ContentFile
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.ContentStorage
import com.raltalor.purple.android.content.manager.database.DownloadFailureCause
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.PackageBundleUtils
import com.raltalor.purple.android.content.manager.downloads.DownloadManager.DownloadTask
import com.raltalor.purple.android.content.manager.getFileName
import com.raltalor.purple.android.content.manager.retry
import com.raltalor.xar.HttpException
import com.raltalor.xar.HttpXarSource
import com.raltalor.xar.XarEntry
import com.raltalor.xar.XarException
import com.raltalor.xar.XarSource
import com.raltalor.xar.toc.model.ChecksumAlgorithm
import io.reactivex.exceptions.CompositeException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mu.KLogging
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.ByteString.Companion.decodeHex
import okio.HashingSink
import okio.buffer
import okio.sink
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.NoSuchAlgorithmException
import java.text.Normalizer
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

/**
 * One instance serves a single contentPackage; its token, locks and archive cache are shared by
 * every download and on-demand call made on it.
 */
internal class ContentPackageDownloaderImpl(
    private val contentManager: ContentManager,
    override val contentPackage: ContentPackage,
    private val storage: ContentStorage,
    private val downloadListener: ContentPackageDownloadListener,
    private val dispatcher: CoroutineDispatcher
) : ContentPackageDownloader {

    /**
     * Set at the start of download() and not cleared anywhere in this class.
     */
    override var downloadTask: DownloadTask? = null
        private set

    /**
     * Read by cancel() on other threads; set true when download() starts, cleared in download()'s
     * finally block or earlier by updateCompletion once every file is complete.
     */
    @Volatile
    override var isDownloading: Boolean = false
        private set

    private val httpClient: OkHttpClient by lazy { contentManager.getHttpClient() }

    /**
     * Every downloaded or extracted file lands under this folder; performDownload creates it when
     * missing.
     */
    private val contentPackageFolder by lazy {
        PackageBundleUtils.getPackageFolder(storage, contentPackage)
    }

    private val databaseAccess: DatabaseAccess by lazy { contentManager.getDatabaseAccess() }

    /**
     * Called by the cache on a miss; createXarSource issues a HEAD request, so caching keeps that
     * to one request per bundle while the entry lives.
     */
    private val cacheLoader: CacheLoader<PackageBundle, XarSource> = object : CacheLoader<PackageBundle, XarSource>() {
        override fun load(key: PackageBundle): XarSource {
            logger.debug { "Creating new XarSource for $key" }
            return createXarSource(key)
        }
    }

    /**
     * Entries are dropped 50 minutes after their last access and rebuilt by cacheLoader on the
     * next get; clearXarSourceCache drops all of them after an HTTP failure in download() or any
     * failure in ensureMetadataAvailable.
     */
    private val xarSourceCache: LoadingCache<PackageBundle, XarSource> = CacheBuilder.newBuilder()
        .expireAfterAccess(50, TimeUnit.MINUTES)
        .removalListener<Any, Any> { entry -> logger.trace { "Expiring entry $entry" } }
        .build(cacheLoader)

    /**
     * Guards the hand-off between cancel() and the finally block of download(); condition is
     * signalled there once isDownloading is false.
     */
    private val lock: ReentrantLock = ReentrantLock()
    private val condition: Condition = lock.newCondition()

    /**
     * Replaced by resetCancellationToken while coroutines, the tachometer listener and cancel()
     * read it from other threads.
     */
    @Volatile
    private var cancellationToken: CancellationSignal = CancellationSignal()

    /**
     * Maps a file path to the lock that serializes a full download and an on-demand request for
     * that same path; entries are added per distinct path and never removed here.
     */
    private val pathLocks: MutableMap<String, Lock> = mutableMapOf()

    @Synchronized
    @Throws(ExecutionException::class)
    private fun getXarSource(packageBundle: PackageBundle): XarSource {
        // A failure inside cacheLoader reaches the caller wrapped by the cache rather than as the
        // original exception.
        return xarSourceCache[packageBundle]
    }

    @Synchronized
    private fun getLockForPath(path: String): Lock {
        // The same path always gets the same lock instance for the life of this object.
        return pathLocks.getOrPut(path) { ReentrantLock() }
    }

    @Synchronized
    @Throws(IOException::class)
    private fun findEntry(xarSource: XarSource, bundleId: String, path: String): XarEntry {
        try {
            // Scans the entries in order and takes the first whose name under bundleId equals
            // path; no match, or any error while reading the entries, becomes an IOException
            // naming the path and bundle.
            return xarSource.entries.first { it.getFileName(bundleId) == path }
        } catch (e: Exception) {
            throw IOException("Could not find entry: '$path' (in $bundleId)", e)
        }
    }

    @Throws(IOException::class)
    private fun resolveInFolder(folder: File, name: String): File {
        val file = File(folder, name)
        val basePath = folder.canonicalFile.path
        // The trailing separator makes the folder itself, and a sibling such as /data/pkg2, fail
        // the check.
        if (!file.canonicalFile.path.startsWith(basePath + File.separator)) {
            throw IOException("File '$name' is outside of content package folder: $folder")
        }
        return file
    }

    private fun createProgressStream(inputStream: InputStream, tachometer: Tachometer): ProgressInputStream {
        return ProgressInputStream(inputStream, tachometer)
    }

    private fun createXarSource(packageBundle: PackageBundle): XarSource {
        val contentSettings = contentManager.getContentSettings()
        requireNotNull(contentSettings)
        // Replaced by the URL of the final request of the HEAD call, which after redirects
        // followed by the client is the last hop.
        var url = contentSettings.resolve(packageBundle)

        try {
            val request = Request.Builder()
                .url(url)
                .head()
                .build()
            // The URL is taken whatever the status code; only an exception keeps the configured
            // one.
            httpClient.newCall(request).execute().use { response -> url = response.request.url }
        } catch (ignored: Exception) {
            // resolving the final URL is optional, fall back to the original one
        }

        // All archive reads for this bundle go through this URL and the shared client.
        return HttpXarSource(url.toString(), httpClient)
    }

    /**
     * Handles a bundle stored as one whole file named packageBundle.name, as opposed to an archive
     * entry.
     */
    private fun downloadAsset(
        bundleId: String,
        packageBundle: PackageBundle,
        fileWithState: ContentFile,
        contentPackageFolder: File,
        tachometer: Tachometer,
        fileDownloader: FileDownloader
    ) {
        val assetFile = resolveInFolder(contentPackageFolder, packageBundle.name)
        // An existing file at least as long as the bundle counts as done, e.g. 1200 bytes on disk
        // for a 1000-byte bundle; with size -1 any existing file passes.
        if (assetFile.exists() && assetFile.length() >= packageBundle.size) {
            logger.info { "[${contentPackage.name}] Skipped existing asset: $assetFile" }
            // Progress is credited with the bytes actually on disk, not the bundle size.
            tachometer.addProgress(assetFile.length())
            databaseAccess.updateFileState(PackageBundleUtils.getFileKey(fileWithState), FileState.COMPLETE)
        } else {
            checkFreeSpace(fileWithState)
            downloadFile(fileDownloader, contentPackage, packageBundle, assetFile)
        }
    }

    private fun downloadEntry(
        bundleId: String,
        packageBundle: PackageBundle,
        fileWithState: ContentFile,
        contentPackageFolder: File,
        tachometer: Tachometer?
    ) {
        // Reuses the cached archive source for this bundle, creating it with a HEAD request on
        // first use.
        val xarSource = getXarSource(packageBundle)

        val entry = try {
            findEntry(xarSource, bundleId, fileWithState.path)
        } catch (e: IOException) {
            // Rethrown as whatever DownloadErrors.mapException builds from the lookup failure.
            throw DownloadErrors.mapException(e)
        }
        // Equals fileWithState.path, since findEntry matched on exactly this name.
        val filename = entry.getFileName(bundleId)
        val file = resolveInFolder(contentPackageFolder, filename)
        // A file exactly as long as the entry is skipped, marked COMPLETE and counted as progress;
        // a shorter or longer one is extracted again over it.
        if (file.exists() && file.length() == entry.size) {
            databaseAccess.updateFileState(PackageBundleUtils.getFileKey(fileWithState), FileState.COMPLETE)
            // tachometer is null for on-demand requests, so no progress is reported then.
            tachometer?.addProgress(entry.size)
            logger.info { "[${contentPackage.name}][$filename] Skipped existing file" }
        } else {
            checkFreeSpace(fileWithState)
            extractEntry(entry, bundleId, filename, file, tachometer)
        }
    }

    /**
     * Marks the file DOWNLOADING, streams the entry into it and verifies the checksum when one is
     * stored; any failure deletes the partial file, marks it MISSING and rethrows the original
     * exception.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun extractEntry(
        entry: XarEntry,
        bundleId: String,
        filename: String,
        file: File,
        tachometer: Tachometer?
    ) {
        try {
            databaseAccess.updateBundleFileState(bundleId, filename, FileState.DOWNLOADING)
            file.parentFile?.mkdirs()
            // createNewFile does nothing for an existing file; both writers below truncate it
            // before writing.
            file.createNewFile()
            (if (tachometer != null) createProgressStream(entry.inputStream, tachometer) else entry.inputStream).use { input ->
                val checksum = entry.checksum
                // Without an algorithm or a stored checksum the bytes are copied unverified.
                if (entry.checksumAlgorithm != ChecksumAlgorithm.NONE && checksum != null) {
                    // The stored checksum is a hex string, compared as raw bytes.
                    val expectedHash = checksum.decodeHex()
                    // Only SHA1 and MD5 are handled; any other algorithm raises
                    // IllegalStateException, which the catch below turns into a deleted file
                    // marked MISSING.
                    val actualHash = when (entry.checksumAlgorithm) {
                        ChecksumAlgorithm.SHA1 -> HashingSink.sha1(file.sink())
                        ChecksumAlgorithm.MD5 -> HashingSink.md5(file.sink())
                        else -> error("Unknown checksum algorithm")
                    }.use { hashingSink ->
                        hashingSink.buffer().use { sink -> input.copyTo(sink.outputStream()) }
                        // Read after the buffer is closed, so the hash covers the whole file.
                        hashingSink.hash
                    }
                    // On a mismatch the file is deleted here and again in the catch, which also
                    // marks it MISSING.
                    if (actualHash != expectedHash) {
                        file.delete()
                        throw IOException(
                            "Hash of extracted file $filename does match the " +
                                    "stored checksum. (${actualHash.hex()} != ${expectedHash.hex()}"
                        )
                    }
                } else {
                    FileOutputStream(file).use { input.copyTo(it) }
                }
            }
            // COMPLETE is written only after the copy and any hash check have succeeded.
            databaseAccess.updateBundleFileState(bundleId, filename, FileState.COMPLETE)
        } catch (e: Exception) {
            logger.warn { "[${contentPackage.name}] File failed to download: $file (${e.message})" }
            file.delete()
            databaseAccess.updateBundleFileState(bundleId, filename, FileState.MISSING)
            throw e
        }
    }

    /**
     * Takes the file's state as it was when the record was loaded; only non-COMPLETE records are
     * fetched, blocking the calling thread for up to retry(3) attempts.
     */
    private fun ensureFileAvailable(fileWithState: ContentFile) {
        try {
            if (fileWithState.state != FileState.COMPLETE) {
                runBlocking {
                    retry(3) {
                        // The same per-path lock as downloadFileAsync, so an on-demand fetch and a
                        // full download never write one path at once; the second one then finds
                        // the file present and skips it.
                        val lock = getLockForPath(fileWithState.path)
                        lock.withLock {
                            logger.trace {
                                "[${contentPackage.name}] ensureFileAvailable for missing file, path=${fileWithState.path}"
                            }
                            // Fails fast before any network access when the device is offline.
                            if (!contentManager.getNetworkMonitor().getNetworkInfo().isConnected()) {
                                logger.warn { "[${contentPackage.name}] Cannot download file while being offline" }
                                throw OfflineException()
                            }
                            val packageBundle = databaseAccess.getPackageBundle(fileWithState.bundleId)
                                ?: throw FileNotFoundException("${fileWithState.path} does not exist")
                            val id = packageBundle.id
                            if (PackageBundleUtils.isEntry(packageBundle)) {
                                downloadEntry(id, packageBundle, fileWithState, contentPackageFolder, null)
                            } else {
                                // An on-demand asset gets its own tachometer sized to the bundle,
                                // separate from the one download() builds.
                                val tachometer = Tachometer(packageBundle.size)
                                val fileDownloader = FileDownloader(httpClient, tachometer)
                                downloadAsset(id, packageBundle, fileWithState, contentPackageFolder, tachometer, fileDownloader)
                            }
                            // Recomputes progress; if every file of the package is now complete,
                            // the package is marked installed.
                            updateCompletion()
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Progress is written even on failure, so files completed before the error are
            // counted.
            updateDownloadProgress()
            when (e) {
                is HttpException -> throw DownloadException(DownloadErrors.fromHttpException(e))
                // Left to ensureFileAvailable(path), which maps an HTTP cause.
                is XarException -> throw e
                is NotEnoughFreeSpaceException -> throw DownloadException(e)
                else -> throw DownloadException(e)
            }
        }
    }

    /**
     * Synchronized on this object; download() calls it while also holding lock.
     */
    @Synchronized
    private fun resetCancellationToken() {
        cancellationToken = CancellationSignal()
    }

    private fun updateDownloadProgress(): Boolean {
        logger.trace { "[${contentPackage.name}] updateDownloadProgress" }
        // Progress is by bytes of COMPLETE files over all files, floored. Example: sizes 100, 200
        // and 700 with the first two complete give 300 * 100 / 1000 = 30.
        val files = databaseAccess.getFiles(contentPackage)
        val completeFiles = files.filter { it.state == FileState.COMPLETE }
        val totalSize = files.asSequence().map { it.size }.sum()
        val downloadedSize = completeFiles.asSequence().map { it.size }.sum()
        // A total of zero or less gives 0 rather than dividing by zero.
        val progress = if (totalSize <= 0) 0 else (downloadedSize * 100 / totalSize).toInt()
        logger.trace { "[${contentPackage.name}] updateDownloadProgress -> $progress" }
        databaseAccess.setDownloadProgress(contentPackage, progress)
        // True when every file is complete, including when the package has no files at all.
        return files.size == completeFiles.size
    }

    private fun getTotalSize(): Long {
        // Same byte total as updateDownloadProgress; download() uses it as the tachometer's 100%.
        return databaseAccess.getFiles(contentPackage).asSequence().map { it.size }.sum()
    }

    /**
     * With an explicit progress, completion means exactly 100; with null, progress is recomputed
     * and written through updateDownloadProgress.
     */
    private fun updateCompletion(progress: Int? = null, removeDownload: Boolean = false) {
        if (progress?.let { it == 100 } ?: updateDownloadProgress()) {
            isDownloading = false
            databaseAccess.setInstallState(contentPackage, PackageInstallState.COMPLETE)
            if (removeDownload) {
                // Called only on completion and only when removeDownload is set, as download()
                // does after a successful run.
                databaseAccess.remove(contentPackage)
            }
        }
    }

    @Throws(NotEnoughFreeSpaceException::class)
    private fun checkFreeSpace(fileWithState: ContentFile) {
        val requiredFreeSpaceForDownload = fileWithState.size
        // keep 200 MiB of the storage free
        val usableSpace = storage.getFreeSpace() - 209715200L
        val availableSpace = max(usableSpace, 0L)
        if (requiredFreeSpaceForDownload > availableSpace) {
            throw NotEnoughFreeSpaceException(requiredFreeSpaceForDownload, availableSpace)
        }
    }

    @Synchronized
    private fun clearXarSourceCache() {
        logger.trace { "clearXarSourceCache" }
        xarSourceCache.invalidateAll()
    }

    /**
     * Fetches a whole bundle file to destinationFile; a cancelled transfer returns normally with
     * the file INCOMPLETE, any other failure throws.
     */
    @Throws(IOException::class)
    private fun downloadFile(
        fileDownloader: FileDownloader,
        contentPackage: ContentPackage,
        packageBundle: PackageBundle,
        destinationFile: File
    ) {
        logger.warn { "Downloading: ${packageBundle.name}" }

        val contentSettings = contentManager.getContentSettings()
        requireNotNull(contentSettings)
        // Uses the configured URL for the bundle, not the one resolved by the HEAD request in
        // createXarSource.
        val url = contentSettings.resolve(packageBundle)

        try {
            // State is keyed by bundle id and file name here, whereas the skip path in
            // downloadAsset keys it by the file key.
            databaseAccess.updateBundleFileState(packageBundle.id, destinationFile.name, FileState.DOWNLOADING)
            val downloadResult = fileDownloader.download(url, destinationFile, packageBundle.size, cancellationToken)
            if (downloadResult.isSuccessful) {
                logger.info { "[${contentPackage.name}] Download successful: $downloadResult" }
                databaseAccess.updateBundleFileState(packageBundle.id, destinationFile.name, FileState.COMPLETE)
            } else if (downloadResult.isCancelled) {
                logger.info { "[${contentPackage.name}] Download cancelled: $downloadResult" }
                databaseAccess.updateBundleFileState(packageBundle.id, destinationFile.name, FileState.INCOMPLETE)
            } else {
                logger.debug { "[${contentPackage.name}] Download failed: $downloadResult" }
                databaseAccess.updateBundleFileState(packageBundle.id, destinationFile.name, FileState.INCOMPLETE)
                // A failed transfer becomes the HTTP exception built from the response code and
                // message.
                throw DownloadErrors.createHttpException(downloadResult.responseCode, downloadResult.responseMessage)
            }
        } catch (e: Exception) {
            // With unknown size (-1) the partial file is deleted, because downloadAsset's length
            // check would otherwise accept any existing file as complete.
            if (packageBundle.size == -1L) {
                logger.warn { "[${contentPackage.name}] Download failed and complete file size is unknown, deleting incomplete download for $packageBundle" }
                destinationFile.delete()
            }
            throw e
        }
    }

    /**
     * Runs the whole package download on the calling thread; a cancellation or an interrupted
     * connection ends it quietly with state QUEUED, while HTTP, space and unknown errors are
     * reported and thrown.
     */
    override fun download(downloadTask: DownloadTask) {
        logger.info { "[${contentPackage.name}] Start download" }

        this.downloadTask = downloadTask
        isDownloading = true
        databaseAccess.setDownloadState(contentPackage, DownloadState.DOWNLOADING)
        downloadListener.onDownloadStarted(this, contentPackage)

        try {
            try {
                val totalSize = getTotalSize()

                // isDownloading is already true, so a cancel() issued from here on is honoured
                // before any file work starts.
                cancellationToken.throwIfCanceled()

                val tachometer = Tachometer(totalSize, object : Tachometer.Listener {
                    override fun onProgress(
                        percentage: Int,
                        bytesPerSecond: Long,
                        secondsRemaining: Long
                    ) {
                        logger.trace { "[${contentPackage.name}] onProgress: $percentage% / ${bytesPerSecond}B/s / ${secondsRemaining}s" }
                        downloadListener.onDownloadProgress(contentPackage, percentage, bytesPerSecond, secondsRemaining)
                        // Throwing here stops whichever transfer reported progress, and the
                        // cancellation then propagates out of performDownload.
                        cancellationToken.throwIfCanceled()
                    }
                })

                performDownload(tachometer, downloadTask)

                databaseAccess.setDownloadState(contentPackage, DownloadState.IDLE)
                downloadListener.onDownloadStopped(this, contentPackage)
                // Recomputes progress; only if every file is complete is the package marked
                // installed and its download removed.
                updateCompletion(null, true)

                logger.info { "[${contentPackage.name}] Download completed" }
            } catch (e: Exception) {
                // Writes progress for the files completed before the failure.
                updateDownloadProgress()

                // Branches are tried top to bottom, so an exception matching several types takes
                // the first matching branch.
                when (e) {
                    is OperationCanceledException -> {
                        logger.warn { "[${contentPackage.name}] Download cancelled" }
                        downloadListener.onDownloadStopped(this, contentPackage)
                        databaseAccess.setDownloadState(contentPackage, DownloadState.QUEUED)
                    }
                    is HttpException -> {
                        logger.warn {
                            "[${contentPackage.name}] HTTP request failed with code " +
                                    "${e.response.code()} ${e.response.message()}"
                        }
                        // The cached archive sources are dropped so the next attempt builds them
                        // and resolves their URLs again.
                        clearXarSourceCache()
                        val downloadError = DownloadErrors.fromHttpException(e)
                        val downloadException = DownloadException(downloadError)
                        downloadListener.onDownloadFailed(this, contentPackage, downloadException)
                        databaseAccess.setDownloadFailure(contentPackage, DownloadErrors.getFailureCause(downloadError))
                        throw downloadException
                    }
                    is NotEnoughFreeSpaceException -> {
                        logger.warn { "[${contentPackage.name}] Download aborted due to low free space" }
                        val downloadException = DownloadException(e)
                        downloadListener.onDownloadFailed(this, contentPackage, downloadException)
                        databaseAccess.setDownloadFailure(contentPackage, DownloadFailureCause.INSUFFICIENT_SPACE)
                        throw downloadException
                    }
                    is IOException -> {
                        logger.warn { "[${contentPackage.name}] Network connection interrupted" }
                        // Treated as an interruption: the package is queued again and nothing is
                        // thrown to the caller.
                        downloadListener.onDownloadStopped(this, contentPackage)
                        databaseAccess.setDownloadState(contentPackage, DownloadState.QUEUED)
                    }
                    else -> {
                        logger.error(e) { "[${contentPackage.name}] Unknown error during download: ${e.message}" }
                        // Errors that are not Exception subclasses are not caught here and pass
                        // through unchanged.
                        throw RuntimeException(e)
                    }
                }
            }
        } finally {
            // A fresh token is set up so a later download() is not cancelled at once.
            // The token is reset, isDownloading cleared and waiters signalled under the lock, so a
            // cancel() in between cannot cancel the fresh token; the signal releases
            // cancel(wait = true).
            lock.withLock {
                resetCancellationToken()
                isDownloading = false
                condition.signalAll()
            }
        }
    }

    /**
     * Fetches a single file by path on demand, outside of a full download, blocking until it is on
     * disk or failing.
     */
    override fun ensureFileAvailable(path: String) {
        try {
            // NFKC makes paths that differ only in Unicode composition, such as a precomposed é
            // versus e plus a combining accent, look up the same record.
            val normalizedPath = Normalizer.normalize(path, Normalizer.Form.NFKC)

            // A path with no record throws FileNotFoundException, which is not caught below and
            // reaches the caller unchanged.
            val fileWithState = databaseAccess.findFiles(contentPackage.id, contentPackage.version, normalizedPath)
                .firstOrNull() ?: throw FileNotFoundException("$path not found")

            ensureFileAvailable(fileWithState)
        } catch (e: XarException) {
            // Unwraps the archive error: an HTTP cause becomes a DownloadException, any other
            // cause is thrown itself, and without a cause the XarException is rethrown.
            e.cause?.let {
                when (it) {
                    is HttpException -> throw DownloadException(DownloadErrors.fromHttpException(it))
                    else -> throw it
                }
            }
            throw e
        }
    }

    /**
     * Fetches every metadata file of the package that is not yet complete, one after another on
     * the calling thread; the first failure stops the loop.
     */
    override fun ensureMetadataAvailable() {
        val start = System.nanoTime()
        logger.trace { "ensureMetadataAvailable started" }
        try {
            databaseAccess.getMetadataFiles(contentPackage.id, contentPackage.version)
                .filter { it.state != FileState.COMPLETE }
                .forEach { ensureFileAvailable(it) }
            // Logs the elapsed time in milliseconds.
            logger.trace { "ensureMetadataAvailable done -> ${TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)}" }
        } catch (t: Exception) {
            logger.error(t) { "Failed to ensure metadata availability, clearing xar source cache" }
            // Any failure empties the archive cache before the exception is rethrown.
            clearXarSourceCache()
            throw t
        }
    }

    /**
     * Acts only while a download runs and its token is not yet tripped, so repeated calls are
     * no-ops; the download stops at its next progress report or before its next file.
     */
    override fun cancel(wait: Boolean) {
        lock.withLock {
            if (isDownloading && !cancellationToken.isCanceled) {
                logger.info { "[${contentPackage.name}] Cancel download" }
                databaseAccess.setDownloadState(contentPackage, DownloadState.CANCELLING)
                cancellationToken.cancel()
                if (wait) {
                    logger.info { "[${contentPackage.name}] Wait for cancellation..." }
                    // await releases lock, letting the finally block of download() take it, reset
                    // the token and signal; the loop re-checks the flag after each wake-up.
                    while (isDownloading) {
                        condition.await()
                    }
                    logger.info { "[${contentPackage.name}] Wait for cancellation...done" }
                }
            }
        }
    }

    override fun close() {
        // Cancels without waiting for the download to stop.
        cancel(false)
    }

    /**
     * Downloads every file not yet complete in parallel on dispatcher, crediting files already on
     * disk to the tachometer first.
     */
    private fun performDownload(tachometer: Tachometer, downloadTask: DownloadTask) {
        if (!contentPackageFolder.isDirectory && !contentPackageFolder.mkdirs()) {
            throw IOException("Cannot create content package folder: $contentPackageFolder")
        }

        val fileDownloader = FileDownloader(httpClient, tachometer)

        val packageBundles: Map<String, PackageBundle> =
            databaseAccess.getPackageBundles(contentPackage).associateBy { it.id }
        // Rechecks records marked COMPLETE against the disk: an exact length is credited as
        // progress, a wrong length becomes INCOMPLETE and a missing file MISSING.
        databaseAccess.getFiles(contentPackage)
            .filter { it.state == FileState.COMPLETE }
            .forEach { file: ContentFile ->
                val assetFile = File(contentPackageFolder, file.path)
                if (assetFile.exists()) {
                    if (assetFile.length() == file.size) {
                        tachometer.addProgress(file.size)
                    } else {
                        databaseAccess.updateFileState(PackageBundleUtils.getFileKey(file), FileState.INCOMPLETE)
                    }
                } else {
                    databaseAccess.updateFileState(PackageBundleUtils.getFileKey(file), FileState.MISSING)
                }
            }
        // Queried again after the updates above, so downgraded files are downloaded too; ascending
        // size starts the smallest files first.
        val filesToDownload = databaseAccess.getFiles(contentPackage).asSequence()
            .filter { it.state != FileState.COMPLETE }
            .sortedBy { it.size }
            .toList()
        var throwable: Exception? = null
        try {
            runBlocking(dispatcher) {
                // coroutineScope waits for every child; the first child failure cancels the others
                // and is rethrown here.
                coroutineScope {
                    filesToDownload.forEach { file: ContentFile ->
                        launch { downloadFileAsync(file, packageBundles, fileDownloader, tachometer) }
                    }
                }
            }
        } catch (e: Exception) {
            throwable = e
        }
        // Once the token is tripped, any failure is reported as a cancellation, which download()
        // treats as a quiet stop.
        throwable?.let { e ->
            if (!cancellationToken.isCanceled) {
                logger.error(e) { "[${contentPackage.name}] PackageContent download failed" }
                if (e is CompositeException) {
                    // A CompositeException is unwrapped to its first inner exception, thrown
                    // without mapping.
                    throw e.exceptions.first()
                }
                throw DownloadErrors.mapException(e)
            } else {
                logger.info { "[${contentPackage.name}] PackageContent download cancelled" }
                cancellationToken.throwIfCanceled()
            }
        }
    }

    /**
     * Fetches one file with up to retry(3) attempts, choosing between extraction from the archive
     * and whole-file download according to its bundle.
     */
    private suspend fun downloadFileAsync(
        file: ContentFile,
        packageBundles: Map<String, PackageBundle>,
        fileDownloader: FileDownloader,
        tachometer: Tachometer
    ) {
        retry(3) {
            // Checked on each attempt before taking the lock, so a cancelled download does not
            // keep retrying.
            cancellationToken.throwIfCanceled()
            val lock = getLockForPath(file.path)
            lock.withLock {
                val id = file.bundleId
                val packageBundle = packageBundles[id]
                // A file whose bundle is missing from the map fails with IllegalArgumentException.
                requireNotNull(packageBundle)
                if (PackageBundleUtils.isEntry(packageBundle)) {
                    downloadEntry(id, packageBundle, file, contentPackageFolder, tachometer)
                } else {
                    downloadAsset(id, packageBundle, file, contentPackageFolder, tachometer, fileDownloader)
                }
            }
        }
    }

    /**
     * Provides the logger used throughout the class.
     */
    companion object : KLogging()
}

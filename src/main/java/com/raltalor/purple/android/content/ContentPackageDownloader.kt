package com.raltalor.purple.android.content

import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.downloads.DownloadManager.DownloadTask

/** Downloads the files of one content package: all of them, or single ones on demand. */
interface ContentPackageDownloader {

    /**
     * ContentManagerImpl keeps one downloader for each package version and shares it between
     * queued downloads and readers.
     */
    val contentPackage: ContentPackage

    val downloadTask: DownloadTask?

    val isDownloading: Boolean

    /** Downloads every file that is not complete; blocks until done, cancelled or failed. */
    fun download(downloadTask: DownloadTask)

    /** Downloads the file at [path] (relative to the package folder) unless it is complete. */
    fun ensureFileAvailable(path: String)

    /** Downloads the package's metadata files that are not complete. */
    fun ensureMetadataAvailable()

    /** Cancels a running download, waiting for it to stop when [wait]. */
    fun cancel(wait: Boolean)

    /**
     * ContentManagerImpl drops a deleted package's downloader after cancel(true), without calling
     * close.
     */
    fun close()
}

/*
 * Declares the download callbacks; start and stop have empty default bodies, so an implementer
 * must supply only progress and failure.
 */
package com.raltalor.purple.android.content

import com.raltalor.purple.android.content.manager.database.ContentPackage

/** Hears of a content package's download: start, stop, progress and failure. */
interface ContentPackageDownloadListener {

    fun onDownloadStarted(contentPackageDownloader: ContentPackageDownloader, contentPackage: ContentPackage) {}

    fun onDownloadStopped(contentPackageDownloader: ContentPackageDownloader, contentPackage: ContentPackage) {}

    /**
     * ContentManagerImpl stores percentage as the download's progress before it passes the call
     * on.
     */
    fun onDownloadProgress(contentPackage: ContentPackage, percentage: Int, bytesPerSecond: Long, secondsRemaining: Long)

    fun onDownloadFailed(contentPackageDownloader: ContentPackageDownloader, contentPackage: ContentPackage, throwable: Throwable)
}

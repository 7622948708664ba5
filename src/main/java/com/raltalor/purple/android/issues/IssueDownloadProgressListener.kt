package com.raltalor.purple.android.issues

/** Hears of the progress of an issue's download, on the main thread. */
interface IssueDownloadProgressListener {
    /**
     * Reports how far the download of the content with this id has come.
     */
    fun onDownloadProgress(contentId: String, progress: Int, downloaded: Long, total: Long)
}

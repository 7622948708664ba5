package com.raltalor.purple.android.issues

/** Hears of an issue's failed download, on the main thread. */
interface IssueDownloadListener {
    /**
     * contentId names the issue's content; throwable is why its download stopped.
     */
    fun onDownloadFailed(contentId: String, throwable: Throwable)
}

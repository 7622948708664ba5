package com.raltalor.purple.android.issues

/** Hears of each change of an issue's [IssueState] (the issue named by its content id). */
interface DownloadProgressListener {
    /**
     * Called with the states before and after the change, for the issue's content id.
     */
    fun onIssueStateChanged(contentId: String, oldState: IssueState, newState: IssueState)
}

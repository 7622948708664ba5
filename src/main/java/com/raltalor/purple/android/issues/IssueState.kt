package com.raltalor.purple.android.issues

import com.raltalor.purple.android.app.IssueDownloadFailedCause
import com.raltalor.purple.android.app.IssueDownloadState
import com.raltalor.purple.android.app.IssueInstallState

/**
 * The state of an issue's content on the device: its install and download state, the download's
 * progress in percent, whether a package of the issue is there, and why the last attempt failed.
 */
data class IssueState(
    val installState: IssueInstallState = IssueInstallState.NOT_INSTALLED,
    val downloadState: IssueDownloadState = IssueDownloadState.IDLE,
    val progressPercent: Int = 0,
    val isDownloadPending: Boolean = false,
    val failedCause: IssueDownloadFailedCause? = null
) {
    /** Whether a download of the issue's content is queued or running. */
    val isDownloading: Boolean
        get() = downloadState == IssueDownloadState.QUEUED || downloadState == IssueDownloadState.DOWNLOADING
}

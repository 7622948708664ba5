package com.raltalor.purple.android.content

import com.raltalor.purple.android.content.manager.database.DownloadFailureCause

/** The state of one version of a content package, as its listeners and observers see it. */
sealed class ContentPackageState {

    /**
     * Also reported for a version that has just been deleted.
     */
    data object NotInstalled : ContentPackageState()

    /** Its archives' tables of contents are read, or waiting to be read when [isQueued]. */
    data class Indexing(val isQueued: Boolean) : ContentPackageState()

    /**
     * [failureCause] is null when no cause was recorded.
     */
    data class IndexingFailed(val failureCause: DownloadFailureCause?) : ContentPackageState()

    /** Indexed with files still missing; [progress] is the percentage of bytes on disk. */
    data class Downloading(
        val downloadState: DownloadState,
        val isPaused: Boolean,
        val progress: Int,
        val failureCause: DownloadFailureCause?
    ) : ContentPackageState()

    /**
     * Reported only while the package's storage is available; otherwise the state is
     * TemporarilyUnavailable.
     */
    data object Installed : ContentPackageState()

    /** Its storage is not available at the moment (e.g. a removed memory card). */
    data object TemporarilyUnavailable : ContentPackageState()
}

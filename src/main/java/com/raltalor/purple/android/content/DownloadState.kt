package com.raltalor.purple.android.content

/** The state of a content package's download. */
enum class DownloadState {
    IDLE,
    /**
     * Also kept for a paused download that was stopped while still queued.
     */
    QUEUED,
    DOWNLOADING,
    CANCELLING,
    FAILED
}

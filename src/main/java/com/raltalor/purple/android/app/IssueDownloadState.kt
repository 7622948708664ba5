package com.raltalor.purple.android.app

/** Where the download of an issue's content package stands, as the kiosk shows it. */
enum class IssueDownloadState {
    IDLE,
    QUEUED,
    PAUSED,
    DOWNLOADING,
    /**
     * A pause has been asked for, but the download has not yet reached PAUSED.
     */
    PAUSING,
    FAILED
}

package com.raltalor.purple.android.app

/** How much of an issue's content package is on the device, as the kiosk shows it. */
enum class IssueInstallState {
    /**
     * Adding or reordering constants changes their ordinals and the order of values().
     */
    NOT_INSTALLED,
    INDEXING,
    INDEXING_QUEUED,
    INDEXING_FAILED,
    INCOMPLETE,
    PARTIALLY_INSTALLED,
    COMPLETELY_INSTALLED,
    TEMPORARILY_UNAVAILABLE
}

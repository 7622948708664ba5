package com.raltalor.purple.android.app

/**
 * How far an issue's content package is installed on the device, as the kiosk and the reader see it.
 */
enum class IssueInstallState {
    NOT_INSTALLED,
    INDEXING_QUEUED,
    INDEXING,
    INDEXING_FAILED,
    INCOMPLETE,
    PARTIALLY_INSTALLED,
    COMPLETELY_INSTALLED,
    TEMPORARILY_UNAVAILABLE
}

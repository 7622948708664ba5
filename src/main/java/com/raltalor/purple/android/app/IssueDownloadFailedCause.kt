package com.raltalor.purple.android.app

/** Why an issue's download or indexing failed. */
enum class IssueDownloadFailedCause {
    NETWORK,
    INSUFFICIENT_SPACE,
    PAYMENT_REQUIRED,
    NOT_FOUND,
    /**
     * The cause used when a failure fits none of the others.
     */
    UNKNOWN
}

package com.raltalor.purple.android.content.manager.database

/** Why a package's indexing or download failed, as the content database records it. */
enum class DownloadFailureCause {
    /**
     * Constants are stored by name in the database, so renaming one breaks reading existing rows.
     */
    NETWORK,
    INSUFFICIENT_SPACE,
    PAYMENT_REQUIRED,
    NOT_FOUND,
    UNKNOWN
}

package com.raltalor.purple.android.content

/**
 * How far a content package is installed: UNKNOWN when added and waiting to be indexed, INDEXING
 * while its archives' tables of contents are read, INDEXING_FAILED, INCOMPLETE while files are
 * missing, COMPLETE when every file is on disk.
 */
enum class PackageInstallState {
    /**
     * reindexPackage sets this again, so that the next run indexes the package anew.
     */
    UNKNOWN,
    INDEXING,
    INDEXING_FAILED,
    INCOMPLETE,
    COMPLETE
}

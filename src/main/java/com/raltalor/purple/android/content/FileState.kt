package com.raltalor.purple.android.content

/** Whether one file of a content package is on disk. */
enum class FileState {
    MISSING,
    DOWNLOADING,
    /**
     * Only partly on disk. download() fetches every file that is not complete.
     */
    INCOMPLETE,
    COMPLETE
}

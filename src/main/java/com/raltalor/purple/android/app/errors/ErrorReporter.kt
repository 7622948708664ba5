package com.raltalor.purple.android.app.errors

/**
 * Reports errors that the app survives but that should be seen, such as a resource file that
 * could not be read.
 */
interface ErrorReporter {

    /**
     * For errors the app survives; it carries on without the file.
     */
    fun report(error: FileReadError)

    /** A file (by name) that could not be read or parsed. */
    class FileReadError(val fileName: String, val cause: Throwable)
}

package com.raltalor.purple.android.app.purple.errorreporting

import com.raltalor.purple.android.app.errors.ErrorReporter
import com.raltalor.purple.android.app.logging.Logger

/**
 * The test builds' [ErrorReporter]: logs each error as an error, with its stack trace, so that a
 * broken resource file is seen while testing.
 */
class TestErrorReporter : ErrorReporter {

    override fun report(error: ErrorReporter.FileReadError) {
        // The cause is passed as the throwable, so its stack trace reaches the log.
        Logger.error("Could not read '${error.fileName}'", error.cause)
    }
}

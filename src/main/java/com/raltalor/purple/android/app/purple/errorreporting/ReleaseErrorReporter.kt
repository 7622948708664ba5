package com.raltalor.purple.android.app.purple.errorreporting

import android.util.Log
import com.raltalor.purple.android.app.errors.ErrorReporter

/**
 * The release builds' [ErrorReporter]: one warning line per error, without the stack trace.
 */
object ReleaseErrorReporter : ErrorReporter {

    override fun report(error: ErrorReporter.FileReadError) {
        // Only the cause's message is logged, and it prints as "null" when the cause has none.
        Log.w("Purple", "Could not read '${error.fileName}': ${error.cause.message}")
    }
}

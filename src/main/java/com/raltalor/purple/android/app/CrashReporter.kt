package com.raltalor.purple.android.app

import android.app.Application
import java.io.File
import java.util.ArrayDeque

/**
 * Crash reporting: keeps the latest log lines and, when the app crashes, writes them with the
 * crash's stack trace to `crash_report.txt` in the app's files before the crash goes on to the
 * previous handler.
 */
object CrashReporter {

    private const val MAX_LINES = 100

    private val lines = ArrayDeque<String>()

    fun initialize(application: Application) {
        // Kept so the crash still reaches the previous handler after the report is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                File(application.filesDir, "crash_report.txt").writeText(
                    synchronized(lines) { lines.joinToString("\n") } + "\n" + error.stackTraceToString()
                )
            }
            previous?.uncaughtException(thread, error)
        }
    }

    fun log(message: String) {
        synchronized(lines) {
            // At most MAX_LINES lines are kept. The 101st message drops the oldest one.
            if (lines.size == MAX_LINES) {
                lines.removeFirst()
            }
            lines.addLast(message)
        }
    }
}

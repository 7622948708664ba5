package com.raltalor.purple.android.core.startup.tasks

import com.raltalor.purple.android.startup.initialization.InitializationTask
import org.threeten.bp.ZoneId

/**
 * Start-up: loads the date library's time-zone rules now, so the first date read later does not
 * pay for it.
 */
object InitializeLibraries : InitializationTask {
    override suspend fun run() {
        // The zone is unused; the call is there to load the rules.
        ZoneId.systemDefault()
    }
}

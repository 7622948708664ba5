package com.raltalor.purple.android.core.startup.tasks

import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.startup.initialization.InitializationTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KLogging

/**
 * Start-up: the kiosk context, built and initialised by the app's component, loads its kiosk from
 * the server and reports itself ready.
 */
class InitializeKioskContext(private val kioskContext: KioskContext) : InitializationTask {
    override suspend fun run() {
        // loadKiosk blocks until the sync ends, so it runs on the IO dispatcher. The ready log
        // follows only after it returns.
        withContext(Dispatchers.IO) { kioskContext.loadKiosk() }
        logger.info("Kiosk ready: {}", kioskContext.getDebugInfo())
    }

    companion object : KLogging()
}

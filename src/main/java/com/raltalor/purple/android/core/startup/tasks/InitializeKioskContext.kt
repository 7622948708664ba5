package com.raltalor.purple.android.core.startup.tasks

import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.startup.initialization.InitializationTask
import mu.KLogging

/**
 * Start-up: the kiosk context, built and initialised by the app's component, reports itself ready.
 */
class InitializeKioskContext(private val kioskContext: KioskContext) : InitializationTask {
    override suspend fun run() {
        logger.info("Kiosk ready: {}", kioskContext.getDebugInfo())
    }

    companion object : KLogging()
}

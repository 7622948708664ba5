package com.raltalor.purple.android.core.startup.tasks

import com.raltalor.purple.android.app.purple.status.ResourceManager
import com.raltalor.purple.android.startup.initialization.InitializationTask
import javax.inject.Provider
import mu.KLogging

/**
 * Start-up: brings the app's resources up to the version the app configuration names.
 */
class InitializeAppResources(private val resourceManager: Provider<ResourceManager>) : InitializationTask {
    override suspend fun run() {
        // blockingGet holds start-up until the update is done and rethrows its error out of run.
        val result = resourceManager.get().updateResources(true).blockingGet()
        logger.info(StatusResultSupplier(result))
    }

    companion object : KLogging()
}

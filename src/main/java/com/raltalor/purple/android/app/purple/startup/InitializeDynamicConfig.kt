/*
 * A start-up task that refreshes the dynamic configuration by suspending on the config manager's
 * update.
 */
package com.raltalor.purple.android.app.purple.startup

import com.raltalor.purple.android.app.purple.config.PurpleDynamicConfigManager
import com.raltalor.purple.android.startup.initialization.InitializationTask

/**
 * Start-up: fetches the backend's dynamic configuration.
 */
class InitializeDynamicConfig(private val dynamicConfigManager: PurpleDynamicConfigManager) : InitializationTask {
    /**
     * Nothing is caught here: a failure in update goes to whatever runs the task.
     */
    override suspend fun run() {
        dynamicConfigManager.update()
    }
}

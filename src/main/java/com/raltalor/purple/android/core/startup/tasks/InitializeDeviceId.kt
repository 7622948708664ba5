package com.raltalor.purple.android.core.startup.tasks

import com.raltalor.purple.android.app.DeviceIdManager
import com.raltalor.purple.android.startup.initialization.InitializationTask
import javax.inject.Provider

/**
 * Start-up: makes sure the installation has its device id.
 */
class InitializeDeviceId(private val deviceIdManager: Provider<DeviceIdManager>) : InitializationTask {
    override suspend fun run() {
        // Only the call matters: it makes sure the id exists. The value is dropped.
        deviceIdManager.get().getDeviceId()
    }
}

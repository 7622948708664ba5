package com.raltalor.purple.android.core.startup.tasks

import com.raltalor.purple.android.app.purple.status.AppStatusRepository
import com.raltalor.purple.android.startup.initialization.InitializationTask
import javax.inject.Provider

/**
 * Start-up: checks the app's status at the backend, which also applies the app configuration the
 * later tasks need.
 */
class InitializeAppStatus(private val appStatusRepository: Provider<AppStatusRepository>) : InitializationTask {
    override suspend fun run() {
        // Waits for the first status only. An error, or a stream that ends empty, makes
        // blockingFirst throw.
        appStatusRepository.get().getStatus().blockingFirst()
    }
}

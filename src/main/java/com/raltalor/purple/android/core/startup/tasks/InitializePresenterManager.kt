/*
 * A start-up task that hands the application to the presenter manager.
 */
package com.raltalor.purple.android.core.startup.tasks

import android.app.Application
import com.raltalor.purple.android.presenter.PresenterManager
import com.raltalor.purple.android.startup.initialization.InitializationTask
import javax.inject.Provider

/**
 * Start-up: the presenter manager starts following the running content presenters.
 */
class InitializePresenterManager(
    private val application: Application,
    private val presenterManager: Provider<PresenterManager>
) : InitializationTask {
    override suspend fun run() {
        // The provider is read only when the task runs, not when the task is built.
        presenterManager.get().initialize(application)
    }
}

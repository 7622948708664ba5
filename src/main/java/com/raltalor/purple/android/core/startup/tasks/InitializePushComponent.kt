package com.raltalor.purple.android.core.startup.tasks

import com.raltalor.purple.android.app.purple.push.PushComponent
import com.raltalor.purple.android.startup.initialization.InitializationTask

/**
 * Start-up: connects the push provider to the app's push manager.
 */
class InitializePushComponent(
    private val pushComponent: PushComponent,
    private val dependencies: PushComponent.Dependencies
) : InitializationTask {
    override suspend fun run() {
        // The dependencies handed to this task go to the component unchanged.
        pushComponent.initialize(dependencies)
    }
}

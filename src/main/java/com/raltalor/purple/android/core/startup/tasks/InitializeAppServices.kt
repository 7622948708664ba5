package com.raltalor.purple.android.core.startup.tasks

import android.app.Application
import com.bumptech.glide.Glide
import com.raltalor.purple.android.startup.initialization.InitializationTask

/**
 * Start-up: the app's image loading service, set up with the app's Glide module off the main
 * thread.
 */
class InitializeAppServices(private val application: Application) : InitializationTask {
    override suspend fun run() {
        // The first Glide.get builds the Glide singleton. The instance is not needed here.
        Glide.get(application)
    }
}

package com.raltalor.purple.android.core.startup.tasks

import android.app.Application
import android.content.Context
import androidx.preference.PreferenceManager
import com.raltalor.purple.android.startup.initialization.InitializationTask

/**
 * Start-up: reads the app's preference files from disk now, off the main thread.
 */
class InitializeAppPreferences(private val application: Application) : InitializationTask {
    override suspend fun run() {
        // Calling all waits until each file is loaded into memory, so later reads on the main
        // thread do not hit the disk. The values themselves are dropped.
        PreferenceManager.getDefaultSharedPreferences(application).all
        application.getSharedPreferences("softbookmarks", Context.MODE_PRIVATE).all
        application.getSharedPreferences("app_settings", Context.MODE_PRIVATE).all
    }
}

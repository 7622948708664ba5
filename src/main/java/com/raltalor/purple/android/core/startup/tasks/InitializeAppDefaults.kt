package com.raltalor.purple.android.core.startup.tasks

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.raltalor.purple.android.startup.initialization.InitializationTask

/**
 * Start-up: the app's UI defaults (the kiosk's colours are made for the light theme).
 */
class InitializeAppDefaults(private val application: Application) : InitializationTask {
    override suspend fun run() {
        // MODE_NIGHT_NO keeps the light theme even while the system is in dark mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }
}

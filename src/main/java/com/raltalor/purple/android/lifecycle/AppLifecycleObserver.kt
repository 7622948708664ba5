/*
 * Subscribes to the app's lifecycle events once, when the singleton is built, and writes each
 * event to the info log.
 */
package com.raltalor.purple.android.lifecycle

import com.raltalor.purple.android.app.lifecycle.AppLifecycleService
import javax.inject.Inject
import javax.inject.Singleton
import mu.KLogging

/**
 * Logs the app's lifecycle events.
 */
@Singleton
class AppLifecycleObserver @Inject constructor(appLifecycleService: AppLifecycleService) {
    init {
        appLifecycleService.observeEvents().subscribe { logger.info("App lifecycle: {}", it) }
    }

    /**
     * Supplies the logger used in init.
     */
    companion object : KLogging()
}

/*
 * Builds the Purple kiosk context from the application and its configuration manager.
 */
package com.raltalor.purple.android.app.purple.kiosk

import android.app.Application
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext

/**
 * Loads the app's kiosk: the Purple kiosk context.
 */
class KioskLoaderImpl(
    private val application: Application,
    private val configurationManager: AppConfigurationManager
) : KioskLoader {
    /**
     * Each call builds a new context; the return type narrows the interface's nullable result to
     * non-null.
     */
    override fun loadKioskContext(): KioskContext = PurpleKioskContext(application, configurationManager)
}

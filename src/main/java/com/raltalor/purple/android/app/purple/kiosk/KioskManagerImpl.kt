package com.raltalor.purple.android.app.purple.kiosk

import android.app.Application
import com.raltalor.purple.android.app.KioskManager
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager

/**
 * The app's kiosk manager.
 */
class KioskManagerImpl(
    private val application: Application,
    private val configurationManager: AppConfigurationManager
) : KioskManager

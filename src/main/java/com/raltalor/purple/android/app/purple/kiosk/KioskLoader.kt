package com.raltalor.purple.android.app.purple.kiosk

import com.raltalor.purple.android.core.KioskContext

/**
 * Loads the kiosk module the app is configured with.
 */
interface KioskLoader {
    /**
     * May return null, although KioskLoaderImpl never does.
     */
    fun loadKioskContext(): KioskContext?
}

package com.raltalor.purple.android.app.purple.kiosk.catalog

/** Brings the kiosk up to date with the kiosk server; blocks until done. */
interface KioskUpdateOperation {
    /**
     * Blocking: call it off the main thread.
     */
    fun update()
}

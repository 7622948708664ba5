package com.raltalor.purple.android.kiosk.purple.model

/**
 * An issue of the kiosk, as the app's screens see it.
 */
interface KioskIssue {
    /** Whether the issue's pages may be shared. */
    fun isShareable(): Boolean
}

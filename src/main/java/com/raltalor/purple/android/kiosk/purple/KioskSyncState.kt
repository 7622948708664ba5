package com.raltalor.purple.android.kiosk.purple

/**
 * The state of the kiosk's sync with the kiosk server. [kioskAvailable] tells whether a kiosk is
 * there to show: after a successful sync, or after a failed one when an earlier sync succeeded.
 */
sealed class KioskSyncState {

    /**
     * A single instance, so a sync in progress carries no data and all in-progress states are
     * equal.
     */
    object InProgress : KioskSyncState()

    class Success(val kioskAvailable: Boolean) : KioskSyncState()

    /**
     * kioskAvailable stays true when the sync fails but an earlier sync succeeded, so the kiosk
     * can still be shown.
     */
    class Failure(val errorType: ErrorType, val exception: Exception, val kioskAvailable: Boolean) : KioskSyncState()

    companion object {
        fun loading(): KioskSyncState = InProgress

        fun success(kioskAvailable: Boolean): KioskSyncState = Success(kioskAvailable)

        fun error(errorType: ErrorType, exception: Exception, kioskAvailable: Boolean): KioskSyncState =
            Failure(errorType, exception, kioskAvailable)
    }
}

package com.raltalor.purple.android.kiosk.entitlement

/** How a sign-out at the entitlement service ended. */
interface LogoutResult {

    /** The service signed the user out. */
    object SignedOut : LogoutResult
}

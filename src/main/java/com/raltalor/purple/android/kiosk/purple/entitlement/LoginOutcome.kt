package com.raltalor.purple.android.kiosk.purple.entitlement

import com.raltalor.purple.android.kiosk.entitlement.LogoutResult

/** Outcomes the login screens use in place of the entitlement service's. */
object LoginOutcome {

    /** The sign-out at the service failed; the user is signed out locally all the same. */
    object Fallback : LogoutResult
}

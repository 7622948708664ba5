package com.raltalor.purple.android.util.routing

import java.util.regex.Pattern

/** Patterns of the kiosk's action URLs. */
object ActionUrlPatterns {

    /** Opens the login screen. */
    @JvmField
    val ENTITLEMENT_LOGIN: Pattern = Pattern.compile("purple://kiosk/entitlement/login/open(\\?.*)?")
}

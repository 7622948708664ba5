package com.raltalor.purple.android.util.routing

import java.util.regex.Pattern

/** Patterns of the kiosk's action URLs. */
object ActionUrlPatterns {

    /** Opens the login screen. */
    @JvmField
    val ENTITLEMENT_LOGIN: Pattern = Pattern.compile("purple://kiosk/entitlement/login/open(\\?.*)?")

    /** Shows a publication's issues in the issue list (group 1: the publication's id). */
    @JvmField
    val PUBLICATION_PATTERN: Pattern = Pattern.compile("purple://kiosk/publication/([^/?]+)/open(\\?.*)?")
}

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

    /** The reader shows the previous issue. */
    @JvmField
    val PREVIOUS_PAGE: Pattern = Pattern.compile("pkapp:action/previousPage")

    /** The reader shows the next issue. */
    @JvmField
    val NEXT_PAGE: Pattern = Pattern.compile("pkapp:action/nextPage")

    /** The reader shows an issue (group 1: the issue's id). */
    @JvmField
    val SELECT_ISSUE: Pattern = Pattern.compile("pkapp:action/selectIssue/([^/?]+)")
}

package com.raltalor.purple.android.util.routing

import com.raltalor.purple.android.ui.regex.Regexes
import java.util.regex.Pattern

/** Patterns of the kiosk's action URLs. */
object ActionUrlPatterns {

    /** Opens the login screen. */
    @JvmField
    val ENTITLEMENT_LOGIN: Pattern = Pattern.compile("purple://kiosk/entitlement/login/open(\\?.*)?")

    /** Opens the entitlement (sign-in) screen. */
    @JvmField
    val ACTION_OPEN_ENTITLEMENT: Pattern = Pattern.compile("purple://kiosk/entitlement/open(\\?.*)?")

    /** Opens the channel screen. */
    @JvmField
    val ACTION_OPEN_CHANNEL: Pattern = Pattern.compile("purple://kiosk/feed/open(\\?.*)?")

    /** Opens the issue list. */
    @JvmField
    val ACTION_OPEN_LOCAL_ISSUES: Pattern = Pattern.compile("purple://kiosk/open(\\?.*)?")

    /** Opens the app's first screen (its initial screen URL). */
    @JvmField
    val PATTERN_OPEN_HOME: Pattern = Pattern.compile("purple://app/home(/open)?(\\?.*)?")

    /** Shows an issue's details (group 1: its id, or alias:...). */
    @JvmField
    val PATTERN_OPEN_ISSUE_DETAIL: Pattern = Pattern.compile("purple://kiosk/issue/([^/?#]+)/detail(\\?.*)?")

    /** Shows an issue's purchase screen (group 1: its id). */
    @JvmField
    val PATTERN_OPEN_ISSUE_PURCHASE: Pattern = Pattern.compile("purple://kiosk/issue/([^/?#]+)/purchase(\\?.*)?")

    /** Buys a product (group 1: the product id). */
    @JvmField
    val PATTERN_PURCHASE: Pattern = Pattern.compile("purple://kiosk/purchase/([^/?#]+)(\\?.*)?")

    /** Starts the OAuth login in the browser (query: success_url). */
    @JvmField
    val PATTERN_START_OAUTH_LOGIN: Pattern = Pattern.compile("purple://kiosk/entitlement/oauth/login(\\?.*)?")

    /** Opens an issue by its external id (group 1; query: fallback_url, target=_blank). */
    @JvmField
    val PATTERN_OPEN_ISSUE_BY_EXTERNAL_ID: Pattern = Pattern.compile("purple://kiosk/issue/external/([^/?#]+)/open(\\?.*)?")

    /** Opens an issue (group 1: its id, "current", or alias:...), with or without a page. */
    @JvmField
    val PATTERN_OPEN_ISSUE: Pattern = Pattern.compile("pkapp:action/openIssue/([^/?#]+)(/page/[^/?#]+)?([?#].*)?")

    /** Opens an issue (group 1) at a page (group 2). */
    @JvmField
    val PATTERN_OPEN_ISSUE_AND_PAGE: Pattern = Regexes.OPEN_ISSUE_BY_ID_AND_PAGE

    /** An id in alias form (group 1: the alias). */
    @JvmField
    val PATTERN_BY_ALIAS: Pattern = Regexes.ALIAS

    /** Opens one of the app's resources (group 1: its path; query: title, display_mode, buttons). */
    @JvmField
    val ACTION_OPEN_RESOURCE: Pattern = Pattern.compile("purple://app/resource/([^?#]+)([?#].*)?")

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

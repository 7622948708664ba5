package com.raltalor.purple.android.ui.regex

import java.util.regex.Pattern

/** Patterns of the reader's action URLs within an issue, and of the id forms they carry. */
object Regexes {

    /** Shows a page by its id (group 1). */
    @JvmField
    val NAVIGATE_BY_ID: Pattern = Pattern.compile("pkapp:action/gotoPage/id/([^/?#]+)")

    /** Shows a page by its alias (group 1). */
    @JvmField
    val NAVIGATE_BY_ALIAS: Pattern = Pattern.compile("pkapp:action/gotoPage/alias/([^/?#]+)")

    /** Shows a page by its index (group 1). */
    @JvmField
    val NAVIGATE_BY_INDEX: Pattern = Pattern.compile("pkapp:action/gotoPage/index/(\\d+)")

    /** Opens an issue (group 1: its id, "current", or alias:...) at a page (group 2), optionally at an element (#id, ?align=). */
    @JvmField
    val OPEN_ISSUE_BY_ID_AND_PAGE: Pattern = Pattern.compile("pkapp:action/openIssue/([^/?#]+)/page/([^/?#]+)([?#].*)?")

    /** Opens an issue (group 1), optionally at an element (#id, ?align=). */
    @JvmField
    val OPEN_ISSUE_BY_ID: Pattern = Pattern.compile("pkapp:action/openIssue/([^/?#]+)([?#].*)?")

    /** An id in alias form (group 1: the alias). */
    @JvmField
    val ALIAS: Pattern = Pattern.compile("alias:(.+)")

    /** A page id in index form (group 1: the page index). */
    @JvmField
    val PAGE_INDEX: Pattern = Pattern.compile("index:(\\d+)")

    /** Bookmarks the page shown. */
    @JvmField
    val ADD_BOOKMARK: Pattern = Pattern.compile("pkapp:action/addBookmark")

    /** Shares a page by its alias (group 1). */
    @JvmField
    val SHARE_PAGE_BY_ALIAS: Pattern = Pattern.compile("pkapp:action/sharePage/alias/([^/?#]+)")

    /** Shares the issue. */
    @JvmField
    val SHARE_ISSUE: Pattern = Pattern.compile("pkapp:action/shareIssue")

    /** Shares the page shown. */
    @JvmField
    val SHARE_CURRENT_PAGE: Pattern = Pattern.compile("pkapp:action/shareCurrentPage")

    /** Shows the table of contents. */
    @JvmField
    val SHOW_TOC: Pattern = Pattern.compile("pkapp:action/showToc")
}

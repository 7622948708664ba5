package com.raltalor.purple.android.kiosk.purple

import android.net.Uri
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue

/**
 * Completes the download URL of an issue's package with what the content server needs to let it
 * through (the receipt of its purchase).
 */
interface IssueContentUrlBuilder {
    /**
     * url is the package's plain download URL; the answer carries the purchase's receipt as well.
     */
    fun buildUrl(issue: KioskIssue, url: String): Uri
}

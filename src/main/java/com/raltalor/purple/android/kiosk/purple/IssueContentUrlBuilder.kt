package com.raltalor.purple.android.kiosk.purple

import android.net.Uri
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue

/**
 * Builds the download URL of an issue's content package: the package's URL with what shows the
 * server that the user may have the issue (receipt parameters).
 */
interface IssueContentUrlBuilder {
    fun buildUrl(downloadableIssue: KioskIssue, issueContentUrl: String): Uri
}

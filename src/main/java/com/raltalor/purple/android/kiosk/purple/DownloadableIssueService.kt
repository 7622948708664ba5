package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import io.reactivex.Maybe

/**
 * Finds the kiosk's issues that can be downloaded.
 */
interface DownloadableIssueService {
    /** The issue with this id, empty when the kiosk does not know it. */
    fun fetchIssueById(issueId: String): Maybe<KioskIssue>
}

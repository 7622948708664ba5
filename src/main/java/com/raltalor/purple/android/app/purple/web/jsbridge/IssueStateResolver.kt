package com.raltalor.purple.android.app.purple.web.jsbridge

import com.raltalor.purple.android.app.IssueDownloadState
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.issues.IssueState
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue

/**
 * The state the storefront page shows an issue in: its download state while a download is under
 * way, its install state while content is on the device, else FREE, PURCHASED (the user may read
 * it) or NONE.
 */
object IssueStateResolver {

    @JvmStatic
    fun resolve(issueState: IssueState, issue: KioskIssue, purchases: KioskPurchasesManager): String = when {
        // Order matters: a running download, then content on the device, outrank the purchase
        // state, so a purchased issue being downloaded shows its download state.
        issueState.downloadState != IssueDownloadState.IDLE -> issueState.downloadState.name
        issueState.installState != IssueInstallState.NOT_INSTALLED -> issueState.installState.name
        // Only an Issue that needs an entitlement is checked against purchases; every other issue
        // counts as free.
        issue !is Issue || !issue.isEntitlementRequired -> "FREE"
        purchases.isEntitlementValid(issue) -> "PURCHASED"
        else -> "NONE"
    }
}

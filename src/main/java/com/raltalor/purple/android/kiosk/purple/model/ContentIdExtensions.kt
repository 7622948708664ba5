package com.raltalor.purple.android.kiosk.purple.model

/** The id of the kiosk item whose content package has this content id. */
val String.issueId: String
    get() = ContentIds.toIssueId(this)

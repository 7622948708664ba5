package com.raltalor.purple.android.app.purple.issue

import com.raltalor.purple.android.kiosk.purple.model.KioskIssue

/** Whether the item is a package of contents (a channel) rather than a single issue. */
val KioskIssue.isPackageIssue: Boolean
    get() = PackageIssuesKt.isChannelIssue(this)

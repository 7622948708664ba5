package com.raltalor.purple.android.app.purple.web

import com.raltalor.purple.android.issues.IssueState

/** A change the storefront page hears of: an issue's new state, or null when only its download progressed. */
class IssueStateEvent(val issueId: String, val state: IssueState?)

package com.raltalor.purple.android.issues

import com.raltalor.purple.android.app.IssueInstallState

/**
 * The state of an issue's downloaded content.
 */
data class IssueState(
    val installState: IssueInstallState = IssueInstallState.NOT_INSTALLED
)

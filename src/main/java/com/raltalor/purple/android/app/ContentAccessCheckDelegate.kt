package com.raltalor.purple.android.app

import io.reactivex.Single

/**
 * Decides whether content may be opened, and what happens when it may not.
 */
interface ContentAccessCheckDelegate {
    /**
     * Emits true when the issue may be opened.
     */
    fun checkAccess(issueId: String): Single<Boolean>
    fun handleAccessDenied(issueId: String)
}

package com.raltalor.purple.android.app.purple.kiosk

import android.app.Activity
import android.os.Bundle
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.core.KioskContext

/**
 * The application as the kiosk sees it: it holds the kiosk context and opens issues in the reader.
 */
interface KioskApp {
    val kioskContext: KioskContext

    /**
     * The extras bundle may be null in both opening methods.
     */
    fun openIssueWithAccessCheck(activity: Activity, issueId: String, contentExtrasBundle: Bundle?, transitionType: TransitionType)

    /**
     * This takes a list of issue ids, where openIssueWithAccessCheck takes a single id.
     */
    fun openPresenterActivity(activity: Activity, issueIds: List<String>, contentExtrasBundle: Bundle?, transitionType: TransitionType)
}

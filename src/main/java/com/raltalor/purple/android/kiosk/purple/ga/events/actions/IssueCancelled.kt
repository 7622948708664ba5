package com.raltalor.purple.android.kiosk.purple.ga.events.actions

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction

/**
 * Tracked when the user backed out of buying an issue.
 */
class IssueCancelled(issue: Issue) : TrackingAction("issue_cancelled") {
    init {
        // Same three keys as IssuePurchased, so the two events match up by issue.
        putParameter("issue_id", issue.id)
        putParameter("publication_id", issue.publicationId)
        putParameter("product_id", issue.productId)
    }
}

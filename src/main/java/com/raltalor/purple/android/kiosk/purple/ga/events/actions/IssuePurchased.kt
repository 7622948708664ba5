/*
 * Builds the issue_purchased tracking action for an issue, with the issue's id, its publication's
 * id and its store product id as parameters.
 */
package com.raltalor.purple.android.kiosk.purple.ga.events.actions

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction

/**
 * Tracked when the user bought an issue.
 */
class IssuePurchased(issue: Issue) : TrackingAction("issue_purchased") {
    init {
        putParameter("issue_id", issue.id)
        putParameter("publication_id", issue.publicationId)
        putParameter("product_id", issue.productId)
    }
}

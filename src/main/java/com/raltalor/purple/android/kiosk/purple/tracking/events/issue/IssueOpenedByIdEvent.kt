package com.raltalor.purple.android.kiosk.purple.tracking.events.issue

import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent

/**
 * Event: an issue was opened from an action URL, tracked as the issue a preview belongs to (its
 * id and name; none when the preview's issue is unknown).
 */
class IssueOpenedByIdEvent(issue: KioskIssue?) : TrackingEvent("Issue Opened") {
    init {
        // This event has the same name as IssueOpenedEvent. Without an issue it is still built,
        // just with no parameters.
        if (issue != null) {
            putParameter("issue_id", issue.id)
            putParameter("issue_name", issue.name)
        }
    }
}

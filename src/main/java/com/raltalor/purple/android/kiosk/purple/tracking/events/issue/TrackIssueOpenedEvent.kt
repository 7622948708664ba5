package com.raltalor.purple.android.kiosk.purple.tracking.events.issue

import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent

/** Event: an action URL asked to open the issue with this id, which the kiosk does not know. */
class TrackIssueOpenedEvent(issueId: String) : TrackingEvent("Issue Opened") {
    init {
        // Only the id is known, so no issue_name parameter is set.
        putParameter("issue_id", issueId)
    }
}

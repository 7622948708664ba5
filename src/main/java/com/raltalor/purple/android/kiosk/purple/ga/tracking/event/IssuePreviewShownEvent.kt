package com.raltalor.purple.android.kiosk.purple.ga.tracking.event

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent

/** Event: the pages of a free issue were shown in its preview (its id and name). */
class IssuePreviewShownEvent(issue: Issue) : TrackingEvent("Issue Preview Shown") {
    init {
        // Same two keys as the paid preview event, so both compare by issue.
        putParameter("issue_id", issue.id)
        putParameter("issue_name", issue.name)
    }
}

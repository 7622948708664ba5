package com.raltalor.purple.android.kiosk.purple.ga.tracking.event

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent

/** Event: the preview pages of a paid issue were shown, tracked as that issue (its id and name). */
class PaidIssuePreviewShownEvent(issue: Issue) : TrackingEvent("Paid Issue Preview Shown") {
    init {
        // Same keys as IssuePreviewShownEvent; only the event name tells paid previews from free
        // ones.
        putParameter("issue_id", issue.id)
        putParameter("issue_name", issue.name)
    }
}

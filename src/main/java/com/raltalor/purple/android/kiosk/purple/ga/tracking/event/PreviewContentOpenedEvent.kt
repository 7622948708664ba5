package com.raltalor.purple.android.kiosk.purple.ga.tracking.event

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent

/** Event: a page of an issue's preview was opened in the reader, tracked as the issue (its id and name). */
class PreviewContentOpenedEvent(issue: Issue) : TrackingEvent("Preview Content Opened") {
    init {
        // Same keys as the preview shown events, so opened pages join them by issue.
        putParameter("issue_id", issue.id)
        putParameter("issue_name", issue.name)
    }
}

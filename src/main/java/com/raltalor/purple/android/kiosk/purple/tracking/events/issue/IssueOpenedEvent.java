package com.raltalor.purple.android.kiosk.purple.tracking.events.issue;

import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent;

/**
 * Event: an issue was opened in the reader from the kiosk.
 */
public class IssueOpenedEvent extends TrackingEvent {

    public IssueOpenedEvent(final KioskIssue issue) {
        // This name is shared with IssueOpenedByIdEvent and TrackIssueOpenedEvent. Only their
        // parameters differ.
        super("Issue Opened");
        putParameter("issue_id", issue.getId());
        putParameter("issue_name", issue.getName());
    }
}

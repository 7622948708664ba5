/*
 * Builds the tracking action for a stopped issue download, naming the issue by its id and name.
 */
package com.raltalor.purple.android.kiosk.purple.tracking.events.actions;

import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction;

/**
 * Action: the user stopped an issue's download.
 */
public class IssueStopEvent extends TrackingAction {

    public IssueStopEvent(final KioskIssue issue) {
        super("Stop download");
        // The issue must not be null, since its id and name are read without a check.
        putParameter("issue_id", issue.getId());
        putParameter("issue_name", issue.getName());
    }
}

/*
 * Builds a tracking event named "Issue" whose parameters are the given issue's id, its name and
 * its publication's id, all read once in the constructor.
 */
package com.raltalor.purple.android.kiosk.purple.analytics.events.issue;

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent;

/**
 * Screen view: the purchase screen of an issue.
 */
public class IssueEvent extends TrackingEvent {

    public IssueEvent(final Issue issue) {
        super("Issue");
        putParameter("issue_id", issue.getId());
        putParameter("issue_name", issue.getName());
        putParameter("publication_id", issue.getPublicationId());
    }
}

package com.raltalor.purple.android.kiosk.purple.channel;

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;

/**
 * Posted on the kiosk's event bus when an article (an issue of a channel publication) is tapped on
 * a channel page.
 */
public class IssueClickEvent {

    /**
     * The tapped issue itself, so the receiver needs no lookup by id.
     */
    private final Issue issue;

    public IssueClickEvent(Issue issue) {
        this.issue = issue;
    }

    public Issue getIssue() {
        return issue;
    }
}

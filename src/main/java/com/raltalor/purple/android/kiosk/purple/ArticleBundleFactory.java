package com.raltalor.purple.android.kiosk.purple;

import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Property;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription;
import com.raltalor.purple.android.kiosk.purple.model.catalog.TocSettings;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue;

/**
 * Helpers over the kiosk's publications and issues.
 */
public final class ArticleBundleFactory {

    private ArticleBundleFactory() {
    }

    /**
     * Links the kiosk's parts to their owners: issues and subscriptions to their publication,
     * preview issues to their issue; a publication without TOC settings gets the default ones.
     */
    public static void setForeignKeyRelations(Kiosk kiosk) {
        for (Publication publication : kiosk.getPublications()) {
            if (publication.getTocSettings() == null) {
                publication.setTocSettings(new TocSettings(publication.getId()));
            }
            for (PublicationSubscription subscription : publication.getSubscriptions()) {
                subscription.setPublicationId(publication.getId());
            }
            for (Issue issue : publication.getIssues()) {
                issue.setPublication(publication);
                final PaidIssue previewIssue = issue.getPreviewIssue();
                if (previewIssue != null) {
                    previewIssue.setIssue(issue);
                }
            }
        }
    }

    /** The kiosk's issue with this id, or null. */
    public static Issue findIssue(Kiosk kiosk, String issueId) {
        for (Publication publication : kiosk.getPublications()) {
            for (Issue issue : publication.getIssues()) {
                if (issue.getId().equals(issueId)) {
                    return issue;
                }
            }
        }
        return null;
    }

    /** Whether the issue belongs to a channel publication (property "channel" = "true"). */
    public static boolean isChannelIssue(Issue issue) {
        final Publication publication = issue.getPublication();
        if (publication != null) {
            for (Property property : publication.getProperties()) {
                if ("channel".equals(property.getName()) && "true".equals(property.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }
}

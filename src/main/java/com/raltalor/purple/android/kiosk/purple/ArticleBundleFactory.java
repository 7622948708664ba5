package com.raltalor.purple.android.kiosk.purple;

import android.os.Bundle;
import android.os.Parcelable;

import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Property;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription;
import com.raltalor.purple.android.kiosk.purple.model.catalog.TocSettings;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.reactivex.Single;

/**
 * Helpers over the kiosk's publications and issues.
 */
public final class ArticleBundleFactory {

    /**
     * Static helpers only; not to be instantiated.
     */
    private ArticleBundleFactory() {
    }

    /**
     * Links the kiosk's parts to their owners: issues and subscriptions to their publication,
     * preview issues to their issue; a publication without TOC settings gets the default ones.
     */
    public static void setForeignKeyRelations(Kiosk kiosk) {
        // Changes the kiosk's objects in place, and may be run again with the same result. Run it
        // before anything reads an issue's publication or a publication's TOC settings.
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
                // Issue ids must not be null; a null issueId matches nothing.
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
        // An issue not yet linked to a publication (see setForeignKeyRelations) is not a channel
        // issue.
        return publication != null && isChannelPublication(publication);
    }

    /** Whether the publication is a channel (property "channel" = "true"). */
    public static boolean isChannelPublication(Publication publication) {
        for (Property property : publication.getProperties()) {
            // Name and value must match exactly; "True" or "1" does not count.
            if ("channel".equals(property.getName()) && "true".equals(property.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The channel publications ({@code channels}) or the others, in their kiosk order, each with its
     * issues newest first; with {@code visibleOnly} an issue the user may not see (one had only
     * through an inactive subscription) is taken out of its publication's list.
     */
    public static Single<List<Publication>> loadIssues(final List<Publication> publications, final boolean channels,
            final KioskPurchasesManager purchasesManager, final boolean visibleOnly) {
        // Runs at subscription, on whatever scheduler the caller subscribes on.
        return Single.fromCallable(() -> {
            final List<Publication> result = new ArrayList<>();
            for (Publication publication : publications) {
                if (isChannelPublication(publication) != channels) {
                    continue;
                }
                // removeIf and sort act on the list getIssues() returns, so it must be mutable.
                final List<Issue> issues = publication.getIssues();
                if (visibleOnly) {
                    issues.removeIf(issue -> !purchasesManager.isItemVisible(issue));
                }
                Collections.sort(issues, IssueComparator.INSTANCE);
                result.add(publication);
            }
            // Sorted after filtering, so the kiosk order holds whatever order the publications
            // came in; the sort is stable, so publications with equal positions keep their input
            // order.
            Collections.sort(result, Comparator.comparingInt(Publication::getPosition));
            return result;
        });
    }

    /** The place of the publication with this id in the list, or -1. */
    public static int indexOfPublication(List<Publication> publications, String publicationId) {
        for (int i = 0; i < publications.size(); i++) {
            // Publication ids must not be null; a null publicationId matches nothing.
            if (publications.get(i).getId().equals(publicationId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The reader's content extras for opening the issue: the element to jump to and the bookmark to
     * show, where given; a channel issue is shown by the channel presenter.
     */
    public static Bundle createBundle(Issue issue, String jumpToElement, Parcelable bookmark) {
        final Bundle bundle = new Bundle();
        if (jumpToElement != null) {
            // Extras that are not given are left out rather than put as null.
            bundle.putString("EXTRA_JUMP_TO_ELEMENT", jumpToElement);
        }
        if (bookmark != null) {
            bundle.putParcelable("EXTRA_BOOKMARK", bookmark);
        }
        if (isChannelIssue(issue)) {
            // Only channel issues get this key.
            bundle.putString("EXTRA_CONTENT_PRESENTER", "ChannelContentPresenter");
        }
        return bundle;
    }
}

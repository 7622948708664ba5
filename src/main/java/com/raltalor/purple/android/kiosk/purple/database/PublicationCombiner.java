/*
 * Completes one publication for loadPublicationDetails once all five zipped queries finish. It
 * appends issues, subscriptions, properties and thumbnails, sets the TOC settings, and returns the
 * same instance.
 */
package com.raltalor.purple.android.kiosk.purple.database;

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.IssueAsset;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Property;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription;
import com.raltalor.purple.android.kiosk.purple.model.catalog.TocSettings;

import io.reactivex.functions.Function5;

import java.util.List;

public final class PublicationCombiner implements Function5 {
    public final Publication publication;

    public PublicationCombiner(final Publication publication) {
        this.publication = publication;
    }

    /**
     * The order must follow the zip: issues, subscriptions, properties, thumbnails, then
     * TocSettings. getTocSettings falls back to a new instance when no row exists.
     */
    @Override
    public final Object apply(
        final Object first, final Object second,
        final Object third, final Object fourth, final Object fifth
    ) throws Exception {
        publication.getIssues().addAll((List<Issue>) first);
        publication.getSubscriptions().addAll((List<PublicationSubscription>) second);
        publication.getProperties().addAll((List<Property>) third);
        publication.getThumbnails().addAll((List<IssueAsset>) fourth);
        // The TOC settings are replaced rather than appended like the list fields.
        publication.setTocSettings((TocSettings) fifth);
        return publication;
    }
}

/*
 * Builds the tracking action for browsing a publication's issues, with the publication's id and
 * name as its parameters.
 */
package com.raltalor.purple.android.kiosk.purple.tracking.events.actions;

import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction;

/**
 * Action: the user browsed a publication's issues.
 */
public class PublicationBrowseEvent extends TrackingAction {

    public PublicationBrowseEvent(final Publication publication) {
        super("Browse publication");
        // The publication is read without a null check, so the caller must always pass one.
        putParameter("publication_id", publication.getId());
        putParameter("publication_name", publication.getName());
    }
}

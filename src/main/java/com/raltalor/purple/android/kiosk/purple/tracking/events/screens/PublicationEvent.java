/*
 * Builds the screen-view event for one publication's issue list, with the publication's id and
 * name as its parameters.
 */
package com.raltalor.purple.android.kiosk.purple.tracking.events.screens;

import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent;

/**
 * Screen view: the issue list showing one publication's issues.
 */
public class PublicationEvent extends TrackingEvent {

    public PublicationEvent(final Publication publication) {
        super("Publication");
        // Uses the same parameter keys as the browse action for the same publication.
        putParameter("publication_id", publication.getId());
        putParameter("publication_name", publication.getName());
    }
}

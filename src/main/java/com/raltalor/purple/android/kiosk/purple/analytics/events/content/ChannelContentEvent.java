package com.raltalor.purple.android.kiosk.purple.analytics.events.content;

import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent;

/**
 * Content view: a channel publication's articles shown on the channel screen.
 */
public class ChannelContentEvent extends TrackingEvent {

    /**
     * Tracking records the event under this name and these keys, so changing them changes the
     * reported event.
     */
    public ChannelContentEvent(final Publication publication) {
        super("ChannelContent");
        putParameter("publication_id", publication.getId());
        putParameter("publication_name", publication.getName());
    }
}

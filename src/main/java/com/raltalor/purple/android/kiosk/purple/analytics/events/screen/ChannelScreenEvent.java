/*
 * Builds a tracking event named "Channel" from one publication's id and name: the same parameters
 * as ChannelContentEvent under a different event name.
 */
package com.raltalor.purple.android.kiosk.purple.analytics.events.screen;

import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent;

/**
 * Screen view: the channel screen showing one channel publication.
 */
public class ChannelScreenEvent extends TrackingEvent {

    public ChannelScreenEvent(final Publication publication) {
        super("Channel");
        putParameter("publication_id", publication.getId());
        putParameter("publication_name", publication.getName());
    }
}

package com.raltalor.purple.android.kiosk.purple.tracking.events.screens;

import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent;

/**
 * Screen view: the issue list under the owned-issues filter.
 */
public class OwnedIssuesEvent extends TrackingEvent {

    public OwnedIssuesEvent() {
        // This event has no parameters; the name alone identifies the screen.
        super("Owned issues");
    }
}

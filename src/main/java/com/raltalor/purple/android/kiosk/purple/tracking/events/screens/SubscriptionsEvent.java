package com.raltalor.purple.android.kiosk.purple.tracking.events.screens;

import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent;

/**
 * Screen view: the issue list under the subscriptions filter.
 */
public class SubscriptionsEvent extends TrackingEvent {

    public SubscriptionsEvent() {
        // This event has no parameters; the name alone identifies the screen.
        super("Subscriptions");
    }
}

package com.raltalor.purple.android.kiosk.purple.tracking.events.promo;

import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent;

/**
 * Event: the user followed a link in the kiosk's promo.
 */
public class PromoActionEvent extends TrackingEvent {

    public PromoActionEvent(final String url) {
        super("Promo action");
        // The link is recorded exactly as it was followed.
        putParameter("url", url);
    }
}

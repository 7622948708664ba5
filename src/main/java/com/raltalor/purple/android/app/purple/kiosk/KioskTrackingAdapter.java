package com.raltalor.purple.android.app.purple.kiosk;

import com.raltalor.purple.android.app.tracking.TrackingManager;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction;
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent;
import com.raltalor.purple.android.kioskapi.tracking.item.TrackingItem;

/**
 * Implementation of the kiosk's TrackingService that forwards to the {@link TrackingManager}
 */
public class KioskTrackingAdapter implements KioskTrackingService {

    /**
     * Every call is forwarded unchanged to this instance; the adapter keeps no state of its own.
     */
    private final TrackingManager tracker;

    public KioskTrackingAdapter(TrackingManager tracker) {
        this.tracker = tracker;
    }

    @Override
    public void trackView(String name, boolean value) {
        // The boolean is passed through as is; it is the value of the user attribute named by the
        // string.
        tracker.setUserAttribute(name, value);
    }

    @Override
    public void trackEvent(TrackingEvent event) {
        tracker.trackViewEvent(event);
    }

    @Override
    public void trackAction(TrackingAction action) {
        tracker.trackActionEvent(action);
    }

    @Override
    public void trackItem(TrackingItem item) {
        tracker.trackPurchaseEvent(item);
    }

}

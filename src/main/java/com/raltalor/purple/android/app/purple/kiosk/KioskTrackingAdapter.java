package com.raltalor.purple.android.app.purple.kiosk;

import com.raltalor.purple.android.app.tracking.TrackingManager;
import com.raltalor.purple.android.kioskapi.TrackingService;
import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction;
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent;
import com.raltalor.purple.android.kioskapi.tracking.item.TrackingItem;

/**
 * Implementation of the kiosk's TrackingService that forwards to the {@link TrackingManager}
 */
public class KioskTrackingAdapter implements TrackingService {

    /**
     * Every call is forwarded unchanged to this instance; the adapter keeps no state of its own.
     */
    private final TrackingManager tracker;

    public KioskTrackingAdapter(TrackingManager tracker) {
        this.tracker = tracker;
    }

    @Override
    public void trackView(String url, boolean b) {
        // The boolean is passed through as is; its meaning is defined by
        // TrackingManager.trackView.
        tracker.trackView(url, b);
    }

    @Override
    public void trackEvent(TrackingEvent event) {
        tracker.trackEvent(event);
    }

    @Override
    public void trackAction(TrackingAction action) {
        tracker.trackAction(action);
    }

    @Override
    public void trackItem(TrackingItem item) {
        tracker.trackItem(item);
    }

}

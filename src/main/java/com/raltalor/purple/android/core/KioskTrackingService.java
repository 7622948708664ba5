package com.raltalor.purple.android.core;

import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction;
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent;
import com.raltalor.purple.android.kioskapi.tracking.item.TrackingItem;

/**
 * The kiosk's tracking: what the kiosk reports, handed on to the app's tracking.
 */
public interface KioskTrackingService {

    /** Sets the boolean user attribute {@code key} (a flag such as HAS_ACTIVE_SUBSCRIPTION). */
    void trackView(String key, boolean value);

    /**
     * These calls differ only in the kind of tracking object passed on.
     */
    void trackEvent(TrackingEvent event);

    void trackAction(TrackingAction action);

    void trackItem(TrackingItem item);
}

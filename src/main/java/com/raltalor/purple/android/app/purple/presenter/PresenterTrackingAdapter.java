/*
 * Passes presenter events to the TrackingManager as view events and presenter actions as action
 * events, holding nothing but the manager it was built with.
 */
package com.raltalor.purple.android.app.purple.presenter;

import com.raltalor.purple.android.app.tracking.TrackingManager;
import com.raltalor.purple.android.component.PresenterTracking;
import com.raltalor.purple.android.component.tracking.PresenterAction;
import com.raltalor.purple.android.component.tracking.PresenterEvent;

/**
 * Forwards presenter events and actions to the {@link TrackingManager}
 */
public class PresenterTrackingAdapter implements PresenterTracking {

    private final TrackingManager tracker;

    public PresenterTrackingAdapter(TrackingManager tracker) {
        this.tracker = tracker;
    }

    @Override
    public void trackEvent(PresenterEvent presenterEvent) {
        // Presenter events share the view-event channel with kiosk view tracking.
        tracker.trackViewEvent(presenterEvent);
    }

    @Override
    public void trackAction(PresenterAction presenterAction) {
        tracker.trackActionEvent(presenterAction);
    }
}

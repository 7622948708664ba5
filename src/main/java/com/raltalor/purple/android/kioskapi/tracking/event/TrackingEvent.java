package com.raltalor.purple.android.kioskapi.tracking.event;

import androidx.annotation.NonNull;

import com.raltalor.purple.android.app.tracking.view.ViewEvent;

/**
 * A kiosk event: a screen or content the user was shown in the kiosk.
 */
public class TrackingEvent extends ViewEvent {

    public TrackingEvent(@NonNull final String name) {
        // The name must be non-null. Parameters are added afterwards through putParameter.
        super(name);
    }
}

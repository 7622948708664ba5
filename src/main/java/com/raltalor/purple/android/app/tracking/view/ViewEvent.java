package com.raltalor.purple.android.app.tracking.view;

import androidx.annotation.NonNull;

import com.raltalor.purple.android.app.tracking.TrackingEvent;

/**
 * A screen or content the user saw, tracked under the config's views.
 */
public class ViewEvent extends TrackingEvent {

    /**
     * The name selects the event's entry under the config's views.
     */
    public ViewEvent(@NonNull final String name) {
        super(name);
    }
}

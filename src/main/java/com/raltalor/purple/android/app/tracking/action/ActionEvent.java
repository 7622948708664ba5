package com.raltalor.purple.android.app.tracking.action;

import androidx.annotation.NonNull;

import com.raltalor.purple.android.app.tracking.TrackingEvent;

/**
 * Something the user did, tracked under the config's actions.
 */
public class ActionEvent extends TrackingEvent {

    /**
     * The name selects the event's entry under the config's actions.
     */
    public ActionEvent(@NonNull final String name) {
        super(name);
    }
}

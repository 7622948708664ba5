package com.raltalor.purple.android.component.tracking;

import androidx.annotation.NonNull;

import com.raltalor.purple.android.app.tracking.view.ViewEvent;

/**
 * A reader (presenter) event: an issue or page the user was shown in the reader.
 */
public class PresenterEvent extends ViewEvent {

    /**
     * The name identifies the event in tracking and must not be null.
     */
    public PresenterEvent(@NonNull final String name) {
        super(name);
    }
}

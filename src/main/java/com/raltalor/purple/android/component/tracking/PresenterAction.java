package com.raltalor.purple.android.component.tracking;

import androidx.annotation.NonNull;

import com.raltalor.purple.android.app.tracking.action.ActionEvent;

/**
 * A reader (presenter) action: something the user did in the reader.
 */
public class PresenterAction extends ActionEvent {

    /**
     * The name identifies the action in tracking and must not be null.
     */
    public PresenterAction(@NonNull final String name) {
        super(name);
    }
}

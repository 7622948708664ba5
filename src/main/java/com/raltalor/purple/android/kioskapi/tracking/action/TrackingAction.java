package com.raltalor.purple.android.kioskapi.tracking.action;

import androidx.annotation.NonNull;

import com.raltalor.purple.android.app.tracking.action.ActionEvent;

/**
 * A kiosk action: something the user did in the kiosk.
 */
public class TrackingAction extends ActionEvent {

    public TrackingAction(@NonNull final String name) {
        // The name must be non-null. Parameters are added afterwards through putParameter.
        super(name);
    }
}

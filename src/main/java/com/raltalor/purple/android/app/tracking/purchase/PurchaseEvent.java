package com.raltalor.purple.android.app.tracking.purchase;

import androidx.annotation.NonNull;

import com.raltalor.purple.android.app.tracking.TrackingEvent;

/**
 * A purchase, tracked under the config's purchases.
 */
public class PurchaseEvent extends TrackingEvent {

    /**
     * The name selects the event's entry under the config's purchases.
     */
    public PurchaseEvent(@NonNull final String name) {
        super(name);
    }
}

package com.raltalor.purple.android.kioskapi.tracking.item;

import androidx.annotation.NonNull;

import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent;

/**
 * A kiosk item: an issue or subscription the user bought.
 */
public class TrackingItem extends PurchaseEvent {

    public TrackingItem(@NonNull final String name) {
        // The name is passed to PurchaseEvent unchanged; no parameters are set here.
        super(name);
    }
}

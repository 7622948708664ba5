package com.raltalor.purple.android.core.purchases;

import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk;

/**
 * The kiosk's purchases, as the kiosk's sync sees them: it hands each new kiosk over.
 */
public interface KioskPurchasesManager {

    /** Rebuilds the purchase state for the kiosk's publications and issues. */
    void updateFromSnapshot(Kiosk kiosk);
}

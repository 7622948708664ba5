package com.raltalor.purple.android.kiosk.purple.entitlement;

import com.raltalor.purple.android.kiosk.purple.purchases.PurchaseSource;

/**
 * The entitlement service's receipt of the signed-in user, known by its id ("entitlement").
 */
public class EntitlementSource implements PurchaseSource {

    private final String sourceId;

    public EntitlementSource(String sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Returns the id given to the constructor, unchanged; null if null was given.
     */
    @Override
    public String getSourceId() {
        return sourceId;
    }
}

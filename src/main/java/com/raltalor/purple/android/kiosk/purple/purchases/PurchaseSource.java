package com.raltalor.purple.android.kiosk.purple.purchases;

/**
 * Something the subscription server checks: a store receipt, the subscription codes or the
 * entitlement. Its id keys the server's cached answer and the subscriptions it grants.
 */
public interface PurchaseSource {
    /**
     * Keys the cache and server answers: two sources with the same id share one entry.
     */
    String getSourceId();
}

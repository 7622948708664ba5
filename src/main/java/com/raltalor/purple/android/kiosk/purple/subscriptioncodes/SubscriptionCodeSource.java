package com.raltalor.purple.android.kiosk.purple.subscriptioncodes;

import com.raltalor.purple.android.kiosk.purple.purchases.PurchaseSource;

/**
 * The stored subscription codes as one receipt (comma-joined); the server's answer for codes is
 * kept under "subscriptionCode".
 */
public class SubscriptionCodeSource implements PurchaseSource {

    private final String receipt;

    public SubscriptionCodeSource(String receipt) {
        this.receipt = receipt;
    }

    public String getReceipt() {
        return receipt;
    }

    @Override
    public String getSourceId() {
        // This is the fixed key that the server's answer for codes is stored under. It is the same
        // for every receipt.
        return "subscriptionCode";
    }
}

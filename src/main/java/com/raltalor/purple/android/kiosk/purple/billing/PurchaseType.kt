package com.raltalor.purple.android.kiosk.purple.billing

/** A single issue bought once, or a subscription. */
enum class PurchaseType {
    /**
     * Every BillingPurchase carries one, which tells a one-time purchase from a subscription.
     */
    SINGLE_PURCHASE,
    SUBSCRIPTION
}

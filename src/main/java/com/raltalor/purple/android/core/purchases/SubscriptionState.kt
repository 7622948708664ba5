package com.raltalor.purple.android.core.purchases

/**
 * How the user may read an item: through an active subscription or a trial, or, as a
 * [PurchaseResult], through what granted it (a subscription receipt, a purchase of the
 * entitlement service, a subscription code).
 */
sealed class SubscriptionState {
    /**
     * A when over SubscriptionState must cover Active, Trial and the three PurchaseResult kinds.
     */
    object Active : SubscriptionState()
    object Trial : SubscriptionState()

    /** The kind of purchase that grants the item. */
    sealed class PurchaseResult : SubscriptionState() {
        object SubscriptionRequired : PurchaseResult()
        object PurchaseRequired : PurchaseResult()
        object SubscriptionCodeRequired : PurchaseResult()
    }
}

/*
 * Builds the subscription_purchased tracking action for a subscription, with the subscription's
 * id, its publication's id and its store product id. These are the same parameter names that
 * subscription_cancelled uses.
 */
package com.raltalor.purple.android.kiosk.purple.ga.events.actions

import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription
import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction

/**
 * Tracked when the user subscribed.
 */
class SubscriptionPurchased(subscription: PublicationSubscription) : TrackingAction("subscription_purchased") {
    init {
        putParameter("subscription_id", subscription.id)
        putParameter("publication_id", subscription.publicationId)
        putParameter("product_id", subscription.productId)
    }
}

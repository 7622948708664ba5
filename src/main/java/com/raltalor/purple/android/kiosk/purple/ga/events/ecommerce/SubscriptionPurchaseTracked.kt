/*
 * Builds the subscription_purchase sales item from the subscription's id and store product id,
 * plus the order id, amount and currency, each of which may be null. Unlike the subscription
 * tracking actions, it carries no publication id.
 */
package com.raltalor.purple.android.kiosk.purple.ga.events.ecommerce

import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription
import com.raltalor.purple.android.kioskapi.tracking.item.TrackingItem

/**
 * A subscription bought, as a sale: its order, amount and currency.
 */
class SubscriptionPurchaseTracked(subscription: PublicationSubscription, orderId: String?, price: Double?, currency: String?) :
    TrackingItem("subscription_purchase") {
    init {
        putParameter("subscription_id", subscription.id)
        putParameter("product_id", subscription.productId)
        putParameter("order_id", orderId)
        putParameter("price", price)
        putParameter("currency", currency)
    }
}

/*
 * Builds the issue_purchase sales item for an issue from the issue's id and store product id, plus
 * the order id, amount and currency. Each of those last three may be null and is passed on
 * unchanged.
 */
package com.raltalor.purple.android.kiosk.purple.ga.events.ecommerce

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kioskapi.tracking.item.TrackingItem

/**
 * An issue bought, as a sale: its order, amount and currency.
 */
class IssuePurchaseTracked(issue: Issue, orderId: String?, price: Double?, currency: String?) : TrackingItem("issue_purchase") {
    init {
        putParameter("issue_id", issue.id)
        putParameter("product_id", issue.productId)
        putParameter("order_id", orderId)
        putParameter("price", price)
        putParameter("currency", currency)
    }
}

package com.raltalor.purple.android.kiosk.purple.billing

/** A purchase the store holds for the user, with its receipt and the receipt's signature. */
data class BillingPurchase(
    val productId: String,
    val purchaseType: PurchaseType,
    val orderId: String,
    val receipt: String,
    val signature: String
)

package com.raltalor.purple.android.kiosk.purple.billing

/**
 * A product's price in the store: the amount and currency, and the price as shown to the user.
 * Built from the store's product details ("productId", "price", "currency", "formattedPrice").
 */
data class ProductPrice(
    val productId: String,
    val price: Double?,
    val currency: String?,
    val formattedPrice: String?
) {
    companion object {
        @JvmStatic
        fun fromDetails(productId: String, details: Map<String, String>) = ProductPrice(
            productId, details["price"]?.toDoubleOrNull(), details["currency"], details["formattedPrice"]
        )
    }
}

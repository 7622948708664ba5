package com.raltalor.purple.android.kiosk.purple.billing

/**
 * A product's price in the store: the amount and currency, and the price as shown to the user.
 * Built from the store's product details ("productId", "price", "currency", "formattedPrice").
 */
data class ProductPrice(
    val productId: String,
    val price: Double?,
    val currency: String?,
    val formattedPrice: String?,
    /** An introductory price ahead of the regular one, where the store offers one. */
    val priceInfo: PriceInfo? = null,
    /** The regular price of a subscription and its billing period. */
    val recurringPriceInfo: PriceInfo? = null
) {
    companion object {
        /**
         * Missing or unparseable numbers become null rather than failing. For example, a "price"
         * of "4,99" gives a null price.
         */
        @JvmStatic
        fun fromDetails(productId: String, details: Map<String, String>) = ProductPrice(
            productId, details["price"]?.toDoubleOrNull(), details["currency"], details["formattedPrice"],
            details["introductoryPrice"]?.let {
                // Built only when "introductoryPrice" is present; its period and cycles may still
                // be null.
                PriceInfo(details["introductoryFormattedPrice"], it.toDoubleOrNull(), details["introductoryPeriod"], details["introductoryCycles"]?.toIntOrNull())
            },
            details["subscriptionPeriod"]?.let {
                // A subscription's regular price reuses the main price fields and has no cycle
                // limit.
                PriceInfo(details["formattedPrice"], details["price"]?.toDoubleOrNull(), it, null)
            }
        )
    }
}

/** A price over a period (ISO 8601, e.g. P1M), for a number of billing cycles where limited. */
data class PriceInfo(
    val priceString: String?,
    val price: Double?,
    val period: String?,
    val cycles: Int?
)

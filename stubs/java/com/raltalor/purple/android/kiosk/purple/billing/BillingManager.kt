// STAND-IN for Google Play Billing, which cannot be had here. It is not Google's library nor a
// client of it: it knows a fixed set of store products with their prices and answers unpaid.
// No purchase exists, and every purchase or subscription flow ends cancelled, as when the user
// backs out of the store's payment sheet. Only a test's own call (addTestPurchase) makes the
// store hold a purchase; its receipt is unsigned, so no licence server takes it.
package com.raltalor.purple.android.kiosk.purple.billing

import android.app.Activity
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Result
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's store billing: product details and prices, the purchase and subscription flows, and
 * the purchases the store holds for the user.
 */
class BillingManager {

    private val purchases = CopyOnWriteArrayList<BillingPurchase>()

    /** The provider type the subscription server knows this store's receipts by. */
    val providerType: String = "googleplay"

    /** The details ("productId", "price", "currency", "formattedPrice") of the known products among the ids. */
    suspend fun fetchProductDetails(productIds: List<String>): Map<String, Map<String, String>> =
        productIds.mapNotNull { id -> PRODUCTS[id]?.let { (price, formatted) -> id to details(id, price, formatted) } }.toMap()

    /** Runs the store's purchase flow for a single issue; here it always ends unpaid. */
    suspend fun purchase(activity: Activity, productId: String): Result<BillingPurchase, BillingException> = unpaid(productId)

    /** Runs the store's subscription flow; here it always ends unpaid. */
    suspend fun subscribe(activity: Activity, productId: String): Result<BillingPurchase, BillingException> = unpaid(productId)

    /** The purchases the store holds for the user. */
    suspend fun restorePurchases(): List<BillingPurchase> = purchases.toList()

    /** The receipt and signature of the user's purchase of the product; empty if there is none. */
    fun getProductDetails(productId: String): Map<String, String> =
        purchases.firstOrNull { it.productId == productId }
            ?.let { mapOf("receipt" to it.receipt, "signature" to it.signature, "orderId" to it.orderId) }
            .orEmpty()

    /** What the subscription server is sent about the user's purchase of the product. */
    fun getPurchaseParameters(productId: String): Map<String, String> = getProductDetails(productId)

    /** For tests only: the store holds a purchase of the product from now on. */
    fun addTestPurchase(productId: String, type: PurchaseType) {
        val orderId = "TEST.${purchases.size + 1}"
        purchases += BillingPurchase(productId, type, orderId, """{"orderId":"$orderId","productId":"$productId"}""", "")
    }

    private fun unpaid(productId: String): Result<BillingPurchase, BillingException> =
        Err(BillingException(if (productId in PRODUCTS) FailureReason.CANCELLED else FailureReason.UNKNOWN_PRODUCT))

    private fun details(id: String, price: String, formatted: String) =
        mapOf("productId" to id, "price" to price, "currency" to "EUR", "formattedPrice" to formatted)

    private companion object {
        /** The store's products (those of the stub kiosk): price in EUR and as shown. */
        val PRODUCTS = mapOf(
            "com.raltalor.demo.dailynews.2024_03" to ("2.99" to "2,99 €"),
            "com.raltalor.demo.dailynews.2024_02" to ("2.99" to "2,99 €"),
            "com.raltalor.demo.dailynews.monthly" to ("6.99" to "6,99 €"),
            "com.raltalor.demo.dailynews.yearly" to ("59.99" to "59,99 €")
        )
    }
}

package com.raltalor.purple.android.app.purple.web.store

import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.PriceInfo
import io.reactivex.functions.Function

/*
 * The store bridge's parameters and answers, as the page sends and reads them (JSON).
 */

class AddSubscriptionCodeRequest(val code: String?)

class RemoveSubscriptionCodeRequest(val code: String?)

class ProductIdsRequest(val productIds: List<String>?)

class PurchaseRequest(val productId: String?)

class SubscriptionCodesResponse(val codes: List<String>)

class PricesResponse(val prices: List<ProductPriceEntry>)

class ProductPriceEntry(
    val productId: String,
    val priceString: String?,
    val price: Double,
    val currencyCode: String?,
    val priceInfo: ProductPriceInfo?,
    val recurringPriceInfo: PriceInfo?
)

/**
 * Each part may be null where the store gives no such price part, e.g. no period or cycle count.
 */
class ProductPriceInfo(val priceString: String?, val price: Double?, val period: String?, val cycles: Int?)

/** The outcome of adding or removing several subscription codes. */
class SubscriptionCodeStatus(val success: Boolean, val errorCode: String? = null)

/** A purchase or subscription the store did not complete. */
class PurchaseFailureException(val productId: String, val reason: FailureReason) :
    Exception("Purchase of $productId failed: $reason")

/** Adding several codes failed: the page is told so instead of the call failing. */
internal object AddCodesErrorMapper : Function<Throwable, SubscriptionCodeStatus> {
    /**
     * Any error becomes a failed status with code UNKNOWN, so the stream ends in an answer for the
     * page instead of an error. The throwable itself is not passed on.
     */
    override fun apply(t: Throwable) = SubscriptionCodeStatus(false, "UNKNOWN")
}

/** Removing several codes failed: the page is told so instead of the call failing. */
internal object RemoveCodesErrorMapper : Function<Throwable, SubscriptionCodeStatus> {
    /**
     * Same mapping as for adding codes.
     */
    override fun apply(t: Throwable) = SubscriptionCodeStatus(false, "UNKNOWN")
}

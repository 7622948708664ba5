package com.raltalor.purple.android.services.purchases

import android.app.Activity
import com.raltalor.purple.android.core.purchases.SubscriptionState
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.network.SubscriptionResponse
import io.reactivex.Maybe
import io.reactivex.Single
import kotlinx.coroutines.flow.SharedFlow

/**
 * The purchases of the GraphQL catalog kiosk: prices, buying and subscribing in the store, and
 * bringing the user's receipts and purchase options up to date with the catalog API. Its
 * [events] tell of each change of what the user holds.
 */
interface KioskPurchasesManager {

    val events: SharedFlow<Event>

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    fun setListener(listener: Listener)

    fun getProductPrice(productId: String?): ProductPrice

    fun getProductId(issueId: String, publicationId: String): String

    /**
     * The prices of the given products, keyed by product id.
     */
    fun getPrices(productIds: List<String>): Single<Map<String, ProductPrice>>

    /**
     * A Maybe, so it can complete without a price.
     */
    fun getPrice(productId: String): Maybe<ProductPrice>

    /** Whether the user may have the issue. */
    fun isAvailable(issue: KioskIssue): Boolean

    fun getPurchaseState(productId: String?, issueId: String, publicationId: String): SubscriptionState

    fun getIssuePurchaseState(issue: KioskIssue): SubscriptionState

    fun isPurchased(productId: String): Boolean

    fun canPurchase(issue: KioskIssue): Boolean

    /**
     * How the purchase ended reaches the listeners through onPurchased or onPurchaseFailed.
     */
    fun purchase(activity: Activity, productId: String)

    fun subscribe(activity: Activity, productId: String)

    /** Brings the user's receipts and purchase options up to date; blocks until done. */
    fun update()

    fun reset()

    fun dispose()

    /** A change of what the user holds. */
    enum class Event {
        // The only event, and it carries no detail, so a collector reads the state again.
        UPDATED
    }

    /** Told how a purchase ended and when restored purchases were taken. */
    interface Listener {
        /**
         * The callbacks have empty default bodies, so a listener overrides only the ones it needs.
         */
        fun onPurchased(productId: String, response: SubscriptionResponse) {}

        fun onPurchaseFailed(productId: String, reason: FailureReason) {}

        fun onPurchasesRestored() {}
    }
}

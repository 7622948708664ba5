package com.raltalor.purple.android.kiosk.purple.purchases

import com.raltalor.purple.android.kiosk.purple.billing.BillingManager
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice
import java.util.concurrent.Callable
import kotlinx.coroutines.runBlocking

/**
 * The store's prices of the products, by product id (products the store does not know are left
 * out); blocks until the store answers.
 */
class PriceCallable(
    private val billingManager: BillingManager,
    private val productIds: List<String>
) : Callable<Map<String, ProductPrice>> {

    /**
     * Only the ids the store answered for are in the map. Each answer's raw details become a
     * ProductPrice. It blocks, so it is run off the main thread.
     */
    override fun call(): Map<String, ProductPrice> =
        runBlocking { billingManager.fetchProductDetails(productIds) }
            .mapValues { (productId, details) -> ProductPrice.fromDetails(productId, details) }
}

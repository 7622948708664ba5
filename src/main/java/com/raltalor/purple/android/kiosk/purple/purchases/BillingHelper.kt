/*
 * Wraps each suspending BillingManager call in runBlocking, so Java code can call it as a blocking
 * static method. Each method returns the same value the suspend function gives.
 */
package com.raltalor.purple.android.kiosk.purple.purchases

import android.app.Activity
import com.github.michaelbull.result.Result
import com.raltalor.purple.android.kiosk.purple.billing.BillingException
import com.raltalor.purple.android.kiosk.purple.billing.BillingManager
import com.raltalor.purple.android.kiosk.purple.billing.BillingPurchase
import kotlinx.coroutines.runBlocking

/**
 * [BillingManager]'s flows for Java callers: each call blocks its thread until the store answers,
 * so it must not run on the main thread.
 */
object BillingHelper {

    @JvmStatic
    fun fetchProductDetails(billingManager: BillingManager, productIds: List<String>): Map<String, Map<String, String>> =
        runBlocking { billingManager.fetchProductDetails(productIds) }

    /**
     * The outcome comes back as a Result holding either the purchase or a BillingException.
     */
    @JvmStatic
    fun purchaseProduct(billingManager: BillingManager, activity: Activity, productId: String): Result<BillingPurchase, BillingException> =
        runBlocking { billingManager.purchase(activity, productId) }

    @JvmStatic
    fun subscribeProduct(billingManager: BillingManager, activity: Activity, productId: String): Result<BillingPurchase, BillingException> =
        runBlocking { billingManager.subscribe(activity, productId) }

    @JvmStatic
    fun restorePurchases(billingManager: BillingManager): List<BillingPurchase> =
        runBlocking { billingManager.restorePurchases() }
}

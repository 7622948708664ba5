/*
 * Connects the billing manager's purchase results to server-side receipt validation through the
 * GraphQL catalog repository, then tells registered listeners and the events flow the outcome.
 * Purchases and subscriptions block on the billing flow and pass the result to
 * handlePurchaseResult, which validates the receipt and records each returned receipt in
 * persistent storage under a "cpm_receipt_" key holding a timestamp. update restores purchases,
 * sends only those not yet recorded for validation, reports purchase-option flags to tracking,
 * then refreshes the entitlement. Each of those three steps has its own try block, so a failure in
 * one does not stop the next. Several interface methods throw UnsupportedOperationException.
 */
package com.raltalor.purple.android.kiosk.purple.purchases

import android.app.Activity
import android.app.Application
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption
import com.raltalor.purple.android.catalog.graphql.GraphQlCatalogRepository
import com.raltalor.purple.android.internal.persistence.PersistentDataService
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.services.purchases.KioskPurchasesManager
import com.raltalor.purple.android.core.purchases.SubscriptionState
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager
import com.raltalor.purple.android.kiosk.purple.billing.BillingException
import com.raltalor.purple.android.kiosk.purple.billing.BillingManager
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice
import com.raltalor.purple.android.kiosk.purple.billing.BillingPurchase
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.network.SubscriptionResponse
import com.raltalor.purple.android.response.ReceiptsResponse
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.runBlocking
import mu.KLogging
import okio.ByteString.Companion.encode

class CatalogPurchasesManager(
    private val application: Application,
    private val graphQLCatalogRepository: GraphQlCatalogRepository,
    private val billingService: BillingManager,
    private val persistentDataService: PersistentDataService,
    private val entitlementManager: EntitlementManager,
    private val trackingService: KioskTrackingService
) : KioskPurchasesManager {

    /**
     * A copy-on-write set lets listeners be added or removed while a forEach is notifying them,
     * and a listener added twice is kept once.
     */
    private val listeners = CopyOnWriteArraySet<KioskPurchasesManager.Listener>()

    /**
     * With one extra buffer slot and DROP_OLDEST, tryEmit never suspends and always succeeds; if
     * events pile up before collectors read them, the older one is lost.
     */
    override val events = MutableSharedFlow<KioskPurchasesManager.Event>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    private val disposables = CompositeDisposable()

    override fun dispose() {
        disposables.dispose()
    }

    override fun addListener(listener: KioskPurchasesManager.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: KioskPurchasesManager.Listener) {
        listeners.remove(listener)
    }

    override fun setListener(listener: KioskPurchasesManager.Listener) {
        throw UnsupportedOperationException("Not supported for Catalog-API")
    }

    override fun getProductPrice(productId: String?): ProductPrice {
        throw UnsupportedOperationException("Not supported for Catalog-API")
    }

    override fun getProductId(issueId: String, publicationId: String): String {
        throw UnsupportedOperationException("Not supported for Catalog-API")
    }

    override fun getPrices(productIds: List<String>): Single<Map<String, ProductPrice>> {
        // PriceCallable runs only when the Single is subscribed, and again on each subscription.
        return Single.fromCallable(PriceCallable(billingService, productIds))
    }

    override fun getPrice(productId: String): Maybe<ProductPrice> {
        // Asks for a single id and keeps the first price, so an empty map gives an empty Maybe
        // rather than an error.
        return getPrices(listOf(productId)).flatMapMaybe(FirstPriceMapper)
    }

    override fun isAvailable(issue: KioskIssue): Boolean {
        // Only CatalogIssue carries the isFree and isEntitled flags read below; any other issue
        // type throws.
        if (issue !is CatalogIssue) throw UnsupportedOperationException("Not supported for Catalog-API")

        // True for any paid issue, and for a free issue only when entitled; for example, isFree
        // true with isEntitled false gives false.
        return !issue.isFree || issue.isEntitled
    }

    override fun getPurchaseState(productId: String?, issueId: String, publicationId: String): SubscriptionState {
        throw UnsupportedOperationException("Not supported for Catalog-API")
    }

    /**
     * runBlocking holds the calling thread until both the billing flow and receipt validation have
     * finished.
     */
    override fun subscribe(activity: Activity, productId: String) = runBlocking {
        val result = billingService.subscribe(activity, productId)
        handlePurchaseResult(productId, result)
    }

    override fun getIssuePurchaseState(issue: KioskIssue): SubscriptionState {
        throw UnsupportedOperationException("Not supported for Catalog-API")
    }

    override fun isPurchased(productId: String): Boolean {
        throw UnsupportedOperationException("Not supported for Catalog-API")
    }

    override fun purchase(activity: Activity, productId: String) = runBlocking {
        val result = billingService.purchase(activity, productId)
        handlePurchaseResult(productId, result)
    }

    /**
     * On a billing error, each listener gets onPurchaseFailed with the error's reason, and nothing
     * is sent to the server.
     */
    internal suspend fun handlePurchaseResult(productId: String, result: Result<BillingPurchase, BillingException>) {
        val receipt = when (result) {
            is Ok -> result.value
            is Err -> {
                listeners.forEach { it.onPurchaseFailed(productId, result.error.reason) }
                return
            }
        }

        val packageName = application.packageName
        // The purchase and the app's package name are mapped into a one-element validation
        // request.
        val request = listOf(ReceiptRequestMapper.map(receipt, packageName))
        // await suspends until the validation Single emits; if it errors, the exception leaves
        // this method and no listener is called.
        val response = graphQLCatalogRepository.validateReceipts(request).await()

        // An invalid response is reported as VALIDATION_FAILED, and none of its receipts are
        // recorded.
        if (response.isInvalid) {
            listeners.forEach { it.onPurchaseFailed(productId, FailureReason.VALIDATION_FAILED) }
        } else {
            // Receipts are recorded before the UPDATED event and onPurchased go out, so anything
            // reacting to them finds the receipts already stored.
            response.receipts.forEach { saveReceipt(it) }
            events.tryEmit(KioskPurchasesManager.Event.UPDATED)
            listeners.forEach { it.onPurchased(productId, SubscriptionResponse()) }
        }
    }

    override fun canPurchase(issue: KioskIssue): Boolean {
        return true
    }

    override fun update() {
        try {
            val packageName = application.packageName

            // Blocks until the billing manager returns the purchases it can restore.
            val receipts = runBlocking { billingService.restorePurchases() }

            // Purchases already recorded under their hash key are dropped, so repeated update
            // calls resend only receipts not yet stored.
            val newReceipts = receipts
                .filterNot { isReceiptSaved(it) }
                .map { ReceiptRequestMapper.map(it, packageName) }

            // When every restored purchase is already recorded, the server is not called.
            if (newReceipts.isNotEmpty()) {
                val response = graphQLCatalogRepository
                    .validateReceipts(newReceipts)
                    .blockingGet()

                // Only receipts the server marks valid are recorded, and onPurchasesRestored fires
                // once if at least one was.
                var hasNewReceipts = false

                response.receipts.forEach {
                    if (it.isValid) {
                        saveReceipt(it)
                        hasNewReceipts = true
                    }
                }

                if (hasNewReceipts) {
                    listeners.forEach { it.onPurchasesRestored() }
                }
            }
        } catch (e: Exception) {
            // The error is logged and swallowed so that the tracking and entitlement steps below
            // still run.
            logger.error(e) { "Error uploading Google Play receipts: ${e.message}" }
        }
        try {
            // Each attribute is sent as a tracked view whose boolean says whether the fetched
            // option list contains the given option.
            val options = graphQLCatalogRepository.fetchPurchaseOptions().blockingGet().options
            trackingService.trackView("HAS_ACTIVE_SUBSCRIPTION_CODE", options.contains(CatalogPurchaseOption.SUBSCRIPTION_CODE))
            trackingService.trackView("HAS_ACTIVE_SUBSCRIPTION", options.contains(CatalogPurchaseOption.SUBSCRIPTION_CODE))
            trackingService.trackView("HAS_PURCHASED_ISSUE", options.contains(CatalogPurchaseOption.APP_STORE_PURCHASE))
            trackingService.trackView("HAS_ACTIVE_TRIAL", options.contains(CatalogPurchaseOption.TRIAL))
        } catch (e: Exception) {
            logger.error(e) { "Error updating user attributes: ${e.message}" }
        }
        // Runs last so that any receipts validated above are already recorded before the
        // entitlement is refreshed and checked.
        try {
            entitlementManager
                .refresh()
                .blockingGet()
        } catch (e: Exception) {
            logger.error(e) { "Error verifying entitlement login: ${e.message}" }
        }
    }

    override fun reset() {
        // do nothing
    }

    /**
     * The key is the SHA-256 hex of the UTF-8 receipt string; a stored value of -1, the default
     * for a missing key, counts as not saved.
     */
    private fun isReceiptSaved(receipt: BillingPurchase): Boolean {
        val key = receipt.receipt.encode().sha256().hex()

        return persistentDataService.getLong("cpm_receipt_$key", -1).let {
            it != -1L
        }
    }

    private fun saveReceipt(receipt: ReceiptsResponse.Receipt) {
        logger.debug { "Save receipt as uploaded: $receipt" }
        // The value stored is the save time in milliseconds, and the key uses the receipt's id.
        persistentDataService.putLong("cpm_receipt_${receipt.id}", System.currentTimeMillis())
    }

    /**
     * Takes the first value in the map's iteration order, which getPrice relies on when it asks
     * for only one product.
     */
    object FirstPriceMapper : Function<Map<String, ProductPrice>, MaybeSource<out ProductPrice>> {
        override fun apply(productPrices: Map<String, ProductPrice>): MaybeSource<out ProductPrice> {
            val price = productPrices.values.firstOrNull()

            return if (price == null) Maybe.empty() else Maybe.just(price)
        }
    }

    /**
     * The companion object supplies the logger used for the debug and error messages above.
     */
    companion object : KLogging()

}

/*
 * Bridges JavaScript calls from a store page in a WebView to the subscription-code and purchase
 * managers. Every exposed method takes a callbackId that identifies its reply. Five of them parse
 * a JSON request with gson, run inside the scope helpers, await Rx Singles, and throw
 * JavascriptApiException with a short error code for known failures. The two bulk code methods
 * instead build an Rx chain that runs off the UI thread, reduce the result with
 * AddCodesResultMapper or RemoveCodesResultMapper, and pass it to evaluate with an error mapper.
 * Purchases and subscriptions wrap the manager's listener callbacks in a Single through
 * PurchaseEmitterListener, and throwForFailure turns a failure reason into an error code, checking
 * ConnectivityMonitor before it chooses NETWORK.
 */
package com.raltalor.purple.android.app.purple.web.store

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.JsonSyntaxException
import com.raltalor.purple.android.app.purple.web.BaseJavascriptInterface
import com.raltalor.purple.android.app.purple.web.JavascriptApiException
import com.raltalor.purple.android.app.purple.web.gson
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.core.purchases.SubscriptionCode
import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.model.network.SubscriptionResponse
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Cancellable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import kotlinx.coroutines.rx2.await
import mu.KLogging

class StoreJavaScriptInterface @JvmOverloads constructor(
    webView: WebView,
    private val kioskPurchasesManager: KioskPurchasesManager,
    private val subscriptionCodesManager: SubscriptionCodesManager,
    private val connectivityService: ConnectivityMonitor,
    private val uiScheduler: Scheduler = AndroidSchedulers.mainThread()
) : BaseJavascriptInterface(webView) {

    @JavascriptInterface
    fun getSubscriptionCodes(callbackId: String) {
        // Codes are ordered with SubscriptionCodeComparator, and then only their code strings are
        // kept. The response object is the block's value, which launchWithResult receives.
        scope.launchWithResult(callbackId) {
            SubscriptionCodesResponse(
                subscriptionCodesManager.subscriptionCodes
                    .sortedWith(SubscriptionCode.SubscriptionCodeComparator())
                    .map { it.code }
            )
        }
    }

    @JavascriptInterface
    fun addSubscriptionCode(callbackId: String, request: String?) {
        scope.launchWithoutResult(callbackId) {
            // A null request and JSON that gson cannot parse end in the same
            // IllegalArgumentException. The outer elvis also covers a parse that yields null.
            val details =
                (request ?: throw IllegalArgumentException("No valid params provided")).let {
                    try {
                        gson.fromJson(it, AddSubscriptionCodeRequest::class.java)
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                } ?: throw IllegalArgumentException("No valid params provided")

            // Upper-casing with Locale.ROOT gives the same result on every device locale, so
            // "ab1c" is looked up as "AB1C". A missing code field is rejected.
            val code = details.code?.uppercase(Locale.ROOT)
                ?: throw IllegalArgumentException("No valid code provided")

            // The single code is sent as a one-element set. The awaited result is checked against
            // activeCodes first and against addedCodes only after that.
            val result = subscriptionCodesManager.checkCodesOnline(setOf(code)).await()
            if (code in result.activeCodes) {
                throw JavascriptApiException("INVALID_CODE")
            }
            // A code that was neither rejected nor added is already registered.
            if (code !in result.addedCodes) {
                throw JavascriptApiException("DUPLICATE_CODE")
            }
        }
    }

    @JavascriptInterface
    fun removeSubscriptionCode(callbackId: String, request: String?) {
        scope.launchWithoutResult(callbackId) {
            val details =
                (request ?: throw IllegalArgumentException("No valid params provided")).let {
                    try {
                        gson.fromJson(it, RemoveSubscriptionCodeRequest::class.java)
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                } ?: throw IllegalArgumentException("No valid params provided")

            val code = details.code?.uppercase(Locale.ROOT)
                ?: throw IllegalArgumentException("No valid code provided")

            // A code that is still listed in remainingCodes after the check is reported as
            // UNKNOWN_CODE. Only its absence counts as a successful removal.
            val result = subscriptionCodesManager.checkSubscriptionCodes(setOf(code)).await()
            if (code in result.remainingCodes) {
                throw JavascriptApiException("UNKNOWN_CODE")
            }
        }
    }

    @JavascriptInterface
    fun addSubscriptionCodes(callbackId: String, codes: Array<String>) {
        logger.debug("addSubscriptionCodes[callbackId={}, codes={}]", callbackId, codes)

        // The online check runs on the IO scheduler, and AddCodesResultMapper reduces it to one
        // status. The status is passed to evaluate on uiScheduler, with AddCodesErrorMapper for
        // errors.
        subscriptionCodesManager.checkCodesOnline(codes.toSet())
            .subscribeOn(Schedulers.io())
            .map(AddCodesResultMapper)
            .observeOn(uiScheduler)
            .evaluate(callbackId, mapErrors = AddCodesErrorMapper)
    }

    @JavascriptInterface
    fun removeSubscriptionCodes(callbackId: String, codes: Array<String>) {
        logger.debug("removeSubscriptionCodes[callbackId={}, codes={}]", callbackId, codes)

        // Duplicates collapse in toSet, so ["A","A"] checks one code. The check runs on the
        // computation scheduler before RemoveCodesResultMapper and evaluate.
        subscriptionCodesManager.checkSubscriptionCodes(codes.toSet())
            .subscribeOn(Schedulers.computation())
            .map(RemoveCodesResultMapper)
            .observeOn(uiScheduler)
            .evaluate(callbackId, mapErrors = RemoveCodesErrorMapper)
    }

    @JavascriptInterface
    fun getPrices(callbackId: String, request: String?) {
        scope.launchWithResult(callbackId) {
            val details =
                (request ?: throw IllegalArgumentException("No valid params provided")).let {
                    try {
                        gson.fromJson(it, ProductIdsRequest::class.java)
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                } ?: throw IllegalArgumentException("No valid params provided")

            val productIds = details.productIds
                ?: throw IllegalArgumentException("No valid productIds provided")

            // A load failure becomes NETWORK only while ConnectivityMonitor reports no connection.
            // When connected, the original exception is rethrown unchanged.
            val result = try {
                kioskPurchasesManager.loadPurchaseDetailsAsync(productIds).await()
            } catch (e: Exception) {
                throw if (!connectivityService.isConnected()) {
                    JavascriptApiException("NETWORK", e.message ?: "Network unavailable", e)
                } else {
                    e
                }
            }

            // Each value in the loaded result gives one entry. A missing price becomes 0.0, and a
            // missing priceInfo stays null.
            PricesResponse(result.values.map {
                val priceInfo = it.priceInfo?.let { pi ->
                    ProductPriceInfo(
                        pi.priceString,
                        pi.price,
                        pi.period,
                        pi.cycles
                    )
                }
                ProductPriceEntry(
                    productId = it.productId,
                    priceString = it.formattedPrice,
                    price = it.price ?: 0.0,
                    currencyCode = it.currency,
                    priceInfo = priceInfo,
                    recurringPriceInfo = it.recurringPriceInfo
                )
            })
        }
    }

    @JavascriptInterface
    fun purchase(callbackId: String, request: String?) {
        scope.launchWithoutResult(callbackId) {
            val details =
                (request ?: throw IllegalArgumentException("No valid params provided")).let {
                    try {
                        gson.fromJson(it, PurchaseRequest::class.java)
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                } ?: throw IllegalArgumentException("No valid params provided")

            val productId = details.productId
            // isNullOrBlank rejects null, empty and whitespace-only ids such as "  " before any
            // purchase starts.
            if (productId.isNullOrBlank()) {
                throw IllegalArgumentException("No productId provided")
            }
            try {
                // The listener is registered before purchase is started, so its callback cannot be
                // missed. The cancellable removes the listener when the Single is disposed, which
                // happens after its success or error and when the awaiting coroutine is cancelled.
                Single.create<SubscriptionResponse> { e ->
                    val listener = PurchaseEmitterListener(e, productId)
                    e.setCancellable(object : Cancellable {
                        override fun cancel() {
                            kioskPurchasesManager.removeListener(listener)
                        }
                    })
                    kioskPurchasesManager.addListener(listener)
                    // webView.context must be an Activity. A failed cast inside create turns into
                    // an error of the Single and is reported as UNKNOWN by the handler below.
                    kioskPurchasesManager.purchase(webView.context as Activity, productId)
                }.await()
            } catch (e: PurchaseFailureException) {
                // throwForFailure throws from inside this catch clause, so its
                // JavascriptApiException is not caught again by the generic Exception handler.
                throwForFailure(e)
            } catch (e: Exception) {
                throw JavascriptApiException("UNKNOWN", e.message, e)
            }
        }
    }

    @JavascriptInterface
    fun subscribe(callbackId: String, request: String?) {
        scope.launchWithoutResult(callbackId) {
            val details =
                (request ?: throw IllegalArgumentException("No valid params provided")).let {
                    try {
                        gson.fromJson(it, PurchaseRequest::class.java)
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                } ?: throw IllegalArgumentException("No valid params provided")

            val productId = details.productId
                ?: throw IllegalArgumentException("No valid productId provided")

            try {
                // Same listener wiring and cleanup as in purchase, but the manager's subscribe
                // flow is started instead.
                Single.create<SubscriptionResponse> { e ->
                    val listener = PurchaseEmitterListener(e, productId)
                    e.setCancellable(object : Cancellable {
                        override fun cancel() {
                            kioskPurchasesManager.removeListener(listener)
                        }
                    })
                    kioskPurchasesManager.addListener(listener)
                    kioskPurchasesManager.subscribe(webView.context as Activity, productId)
                }.await()
            } catch (e: PurchaseFailureException) {
                throwForFailure(e)
            } catch (e: Exception) {
                throw JavascriptApiException("UNKNOWN", e.message, e)
            }
        }
    }

    /**
     * The return type Nothing lets the catch branches end here. Four reasons map to fixed codes.
     * For the other six, the connection state chooses between NETWORK and UNKNOWN and the reason
     * is appended, so message "timeout" with BILLING_UNAVAILABLE while offline gives "timeout
     * (BILLING_UNAVAILABLE)".
     */
    private fun throwForFailure(e: PurchaseFailureException): Nothing {
        throw when (e.reason) {
            FailureReason.VALIDATION_FAILED -> JavascriptApiException("VALIDATION_FAILED", e.message, e)
            FailureReason.ITEM_ALREADY_OWNED -> JavascriptApiException("ALREADY_OWNED", e.message, e)
            FailureReason.UNKNOWN_PRODUCT -> JavascriptApiException("UNKNOWN_PRODUCT", e.message, e)
            FailureReason.CANCELLED -> JavascriptApiException("CANCELLED", e.message, e)
            FailureReason.DEVELOPER_ERROR,
            FailureReason.BILLING_UNAVAILABLE,
            FailureReason.BILLING_SERVICE_UNAVAILABLE,
            FailureReason.ITEM_NOT_OWNED,
            FailureReason.UNSUPPORTED,
            FailureReason.UNKNOWN -> if (!connectivityService.isConnected()) {
                JavascriptApiException(
                    "NETWORK",
                    (e.message ?: "Network unavailable") + " (${e.reason})",
                    e
                )
            } else {
                JavascriptApiException("UNKNOWN", (e.message ?: "") + " (${e.reason})", e)
            }
        }
    }

    // Completes the emitter only for events of the expected product.
    class PurchaseEmitterListener(
        private val emitter: SingleEmitter<SubscriptionResponse>,
        private val expectedProductId: String
    ) : KioskPurchasesManager.Listener {

        override fun onPurchaseSucceeded(productId: String, response: SubscriptionResponse) {
            if (productId == expectedProductId) {
                emitter.onSuccess(response)
            }
        }

        /**
         * The reason travels inside PurchaseFailureException, so the awaiting caller can hand it
         * to throwForFailure.
         */
        override fun onPurchaseFailed(productId: String, reason: FailureReason) {
            if (productId == expectedProductId) {
                emitter.onError(PurchaseFailureException(productId, reason))
            }
        }
    }

    /**
     * KLogging supplies the logger used by the two bulk code methods.
     */
    companion object : KLogging()
}

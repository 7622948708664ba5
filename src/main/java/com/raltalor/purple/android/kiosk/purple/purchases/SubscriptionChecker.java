/*
 * Asks a subscription endpoint for a product's status and stores the last successful body for each
 * product in persistent storage. checkProductStatus builds the query parameters from the billing
 * manager, while checkStatus takes them from a SubscriptionRequest. When the device is offline or
 * the call throws, the cached body is returned wrapped as a successful Response, and an error is
 * raised only if nothing is cached. An unsuccessful HTTP reply gets no fallback: 402 and 403
 * become access-denied errors and any other code a request-failed error.
 */
package com.raltalor.purple.android.kiosk.purple.purchases;

import android.text.TextUtils;

import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.internal.persistence.PersistentDataService;
import com.raltalor.purple.android.kiosk.purple.billing.BillingManager;
import com.raltalor.purple.android.kiosk.purple.model.network.SubscriptionResponse;
import com.raltalor.purple.android.kiosk.purple.service.SubscriptionAPI;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Checks the subscription status via {@link SubscriptionAPI}, falling back to a cached response if the request fails.
 */
public class SubscriptionChecker {

    private static final Logger LOG = LoggerFactory.getLogger(SubscriptionChecker.class);

    private final BillingManager billing;

    private final PersistentDataService storage;

    private final ConnectivityMonitor connectivity;

    private final SubscriptionAPI subscriptionApi;

    public SubscriptionChecker(BillingManager billing,
                               PersistentDataService storage,
                               ConnectivityMonitor connectivity,
                               SubscriptionAPI subscriptionApi) {

        this.billing = billing;
        this.storage = storage;
        this.connectivity = connectivity;
        this.subscriptionApi = subscriptionApi;
    }

    private Single<Response<SubscriptionResponse>> requestStatus(final String productId,
                                                                    final Map<String, String> urlParameters) {

        // Offline, no request is made: the cached value or a noConnection error is returned.
        if (!connectivity.isConnected()) {
            return fallbackStatus(productId, SubscriptionCheckerException.noConnection());
        }

        // doOnSuccess sits before onErrorResumeNext, so only real replies are cached, never a
        // fallback value.
        return subscriptionApi
                .checkSubscriptionStatus(urlParameters)
                .doOnSuccess(response -> cacheResponse(productId, response))
                .onErrorResumeNext(throwable -> onRequestError(productId, throwable))
                .flatMap(response -> {
                    // Fallback values built with Response.success also pass this check and are
                    // returned unchanged.
                    if (response.isSuccessful()) {
                        // request was successful, return the response
                        return Single.just(response);
                    } else {
                        switch (response.code()) {
                            case 402: // Payment Required
                                return Single.error(SubscriptionCheckerException.accessDenied());
                            case 403: // forbidden
                                return Single.error(SubscriptionCheckerException.accessDenied());
                            default:
                                return Single.error(SubscriptionCheckerException.requestFailed());
                        }
                    }
                });
    }

    private Single<Response<SubscriptionResponse>> fallbackStatus(final String productId, SubscriptionCheckerException exception) {
        final SubscriptionResponse cachedSubscription = readCachedSubscription(productId);
        if (null != cachedSubscription) {
            // there was a cached value, return it instead of throwing
            return Single.just(Response.success(cachedSubscription));
        } else {
            // no cached value, throw the last known exception
            return Single.error(exception);
        }
    }

    /**
     * Writes into the request's own copy of the extras, so the caller's map stays unchanged;
     * "providerType" overwrites any extra with the same key.
     */
    private static Map<String, String> toParams(final SubscriptionRequest statusRequest) {
        final Map<String, String> extras = statusRequest.extras;
        extras.put("providerType", statusRequest.providerType);
        return extras;
    }

    static class SubscriptionRequest {
        final Map<String, String> extras;
        final String providerType;

        SubscriptionRequest(final Map<String, String> extras, final String providerType) {
            // Copied so that toParams and checkProductStatus can add entries without touching the
            // map passed in.
            this.extras = new HashMap<>(extras);
            this.providerType = providerType;
        }
    }

    private void cacheResponse(String productId, Response<SubscriptionResponse> response) throws Exception {
        if (response.isSuccessful()) {
            cacheSubscription(response.body(), productId);
        }
    }

    private SingleSource<Response<SubscriptionResponse>> onRequestError(String productId, Throwable throwable) throws Exception {
        LOG.warn("Error during subscription request: {} - using fallback if available", throwable.getMessage(), throwable);
        return fallbackStatus(productId, SubscriptionCheckerException.requestFailed());
    }

    /**
     * Checks status of subscription
     */
    public Single<Response<SubscriptionResponse>> checkStatus(final String productId, final SubscriptionRequest statusRequest) {
        // productId is used only as the cache key; the query parameters come entirely from
        // statusRequest.
        final Map<String, String> urlParameters = toParams(statusRequest);
        return requestStatus(productId, urlParameters);
    }

    SubscriptionResponse readCachedSubscription(final String customerUserId) {
        // The storage key is "sub" followed by the id; callers in this class pass the product id,
        // so each product has its own entry.
        final String key = "sub".concat(customerUserId);
        final String json = storage.getString(key, null);

        // A missing or empty stored string means there is no cache, and the method returns null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        return SubscriptionResponse.fromJson(json);
    }

    void cacheSubscription(SubscriptionResponse sub, String customerUserId) {
        final String key = "sub".concat(customerUserId);
        final String json = sub.toJson();

        // Overwrites the previous entry for the same key.
        storage.putString(key, json);
    }

    public Single<Response<SubscriptionResponse>> checkProductStatus(final String productId) {
        final Map<String, String> extras = billing.getPurchaseParameters(productId);
        final String providerType = billing.getProviderType();

        final Map<String, String> params = toParams(new SubscriptionRequest(extras, providerType));
        // Added after providerType, so it overrides any extra with the key "productId".
        params.put("productId", productId);

        return requestStatus(productId, params);
    }
}

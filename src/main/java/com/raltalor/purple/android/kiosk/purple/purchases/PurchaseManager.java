/*
 * Tracks what the user owns (store purchases, validated subscriptions, subscription codes and
 * entitlement grants) in a PurchaseCache, and answers visibility, state and price queries from
 * that cache. updateFromSnapshot builds a new cache by restoring store purchases and checking
 * receipts, codes and the entitlement with the subscription service through fetchStatus, then
 * swaps it in. purchase and subscribe fetch product details on an io thread, launch the billing
 * flow and pass the outcome to handlePurchaseSuccess or handleFailedPurchase. Subscription codes
 * are kept as one JSON set in the key-value store; legacy keys are migrated on construction, and
 * every save is published through observeEvents. Listener callbacks are copied from the listener
 * set and posted to the main thread.
 */
package com.raltalor.purple.android.kiosk.purple.purchases;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.github.michaelbull.result.Ok;
import com.github.michaelbull.result.Result;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.commons.network.OfflineException;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager.Listener;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager.PurchaseUpdate;
import com.raltalor.purple.android.core.purchases.SubscriptionCode;
import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager;
import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager.SubscriptionCodesAddResult;
import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager.SubscriptionCodesEvent;
import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager.SubscriptionCodesRemoveResult;
import com.raltalor.purple.android.core.purchases.SubscriptionState;
import com.raltalor.purple.android.core.purchases.SubscriptionState.PurchaseResult;
import com.raltalor.purple.android.internal.persistence.PersistentDataService;
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager;
import com.raltalor.purple.android.kiosk.purple.KioskConfigurationManager;
import com.raltalor.purple.android.kiosk.purple.StringSetTypeToken;
import com.raltalor.purple.android.kiosk.purple.billing.BillingException;
import com.raltalor.purple.android.kiosk.purple.billing.BillingManager;
import com.raltalor.purple.android.kiosk.purple.billing.BillingPurchase;
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason;
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice;
import com.raltalor.purple.android.kiosk.purple.billing.PurchaseType;
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementSource;
import com.raltalor.purple.android.kiosk.purple.ga.events.actions.IssueCancelled;
import com.raltalor.purple.android.kiosk.purple.ga.events.actions.IssuePurchased;
import com.raltalor.purple.android.kiosk.purple.ga.events.actions.SubscriptionCancelled;
import com.raltalor.purple.android.kiosk.purple.ga.events.actions.SubscriptionCodeAdded;
import com.raltalor.purple.android.kiosk.purple.ga.events.actions.SubscriptionCodeRemoved;
import com.raltalor.purple.android.kiosk.purple.ga.events.actions.SubscriptionPurchased;
import com.raltalor.purple.android.kiosk.purple.ga.events.ecommerce.IssuePurchaseTracked;
import com.raltalor.purple.android.kiosk.purple.ga.events.ecommerce.SubscriptionPurchaseTracked;
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription;
import com.raltalor.purple.android.kiosk.purple.model.network.SubscriptionResponse;
import com.raltalor.purple.android.kiosk.purple.purchases.SubscriptionChecker.SubscriptionRequest;
import com.raltalor.purple.android.kiosk.purple.purchases.SubscriptionCheckerException.SubscriptionCheckerForbiddenException;
import com.raltalor.purple.android.kiosk.purple.subscriptioncodes.SubscriptionCodeSource;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.collections.CollectionsKt;

import kotlinx.coroutines.flow.SharedFlow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Kiosk purchase manager
 */
public class PurchaseManager implements KioskPurchasesManager, SubscriptionCodesManager {

    private static final Logger logger = LoggerFactory.getLogger(PurchaseManager.class);

    /**
     * PublishSubject: only subscribers present at the moment of a save receive its event, and
     * nothing is replayed to later subscribers. saveSubscriptionCodes emits one event per save.
     */
    private final io.reactivex.subjects.Subject<SubscriptionCodesEvent> eventSubject = io.reactivex.subjects.PublishSubject.create();
    private final KioskConfigurationManager settings;
    private final BillingManager billingClient;
    private final SubscriptionChecker subscriptionApi;
    /**
     * Holds the current code set under "kiosk_subscription_codes_sorted" and, until
     * migrateLegacyCodes runs, the three legacy code keys.
     */
    private final PersistentDataService keyValueStore;
    private final EntitlementManager entitlementManager;
    private final ConnectivityMonitor connectivity;
    private final KioskTrackingService eventTracker;

    /**
     * Configured with the SubscriptionCode adapter, so saveSubscriptionCodes and
     * getSubscriptionCodes write and read codes in the same format; migration uses it only for
     * plain string sets.
     */
    private final Gson gson;
    /**
     * Bound to the main looper; runOnMainThread posts every listener callback through it, so a
     * callback runs in a later message even when the notify call is made on the main thread.
     */
    private final Handler mainHandler;

    /**
     * Not final: updateFromSnapshot fills a separate cache and assigns it here in one step, so
     * queries keep reading the old cache until the swap. Other paths such as refreshEntitlement,
     * checkCodesOnline and removeStaleCodes write into whichever cache is current when they run.
     */
    private PurchaseCache purchaseCache;
    /**
     * CopyOnWriteArraySet, so listeners may be added or removed from any thread during a
     * notification, and adding the same listener twice keeps one entry.
     */
    private final Set<Listener> listeners;

    public PurchaseManager(Context context, KioskConfigurationManager settings, BillingManager billingClient, SubscriptionChecker subscriptionApi, PersistentDataService keyValueStore, EntitlementManager entitlementManager, ConnectivityMonitor connectivity, KioskTrackingService eventTracker) {
        this.settings = settings;
        this.billingClient = billingClient;
        this.subscriptionApi = subscriptionApi;
        this.keyValueStore = keyValueStore;
        this.entitlementManager = entitlementManager;
        this.connectivity = connectivity;
        this.eventTracker = eventTracker;
        // The adapter must be registered before migrateLegacyCodes runs at the end of the
        // constructor, because migration saves through this Gson instance.
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(SubscriptionCode.class, new SubscriptionCode.SubscriptionCodeAdapter());
        gson = gsonBuilder.create();
        mainHandler = new Handler(Looper.getMainLooper());
        purchaseCache = new PurchaseCache();

        listeners = new CopyOnWriteArraySet<>();
        // Runs last because saveSubscriptionCodes needs gson, keyValueStore and eventSubject
        // already set. No one can have subscribed yet, so the migration's save event reaches no
        // subscriber.
        migrateLegacyCodes();
    }

    /**
     * Picks the most relevant of the given states, or null if none of them applies.
     */
    private SubscriptionState pickBestState(final Set<SubscriptionState> states) {
        // The checks run in a fixed priority order: Active, SubscriptionRequired, Trial,
        // PurchaseRequired, SubscriptionCodeRequired. For example, {Trial, PurchaseRequired}
        // yields Trial, and {SubscriptionCodeRequired, Active} yields Active. An empty set, or a
        // set holding only other states, gives null.
        if (states.contains(SubscriptionState.Active.INSTANCE)) {
            return SubscriptionState.Active.INSTANCE;
        }
        if (states.contains(PurchaseResult.SubscriptionRequired.INSTANCE)) {
            return PurchaseResult.SubscriptionRequired.INSTANCE;
        }
        if (states.contains(SubscriptionState.Trial.INSTANCE)) {
            return SubscriptionState.Trial.INSTANCE;
        }
        if (states.contains(PurchaseResult.PurchaseRequired.INSTANCE)) {
            return PurchaseResult.PurchaseRequired.INSTANCE;
        }
        if (states.contains(PurchaseResult.SubscriptionCodeRequired.INSTANCE)) {
            return PurchaseResult.SubscriptionCodeRequired.INSTANCE;
        }
        return null;
    }

    /**
     * Chooses which cache bucket fetchStatus fills: a SubscriptionCodeSource goes to codes, an
     * EntitlementSource to purchases, and any other source to subscription products keyed by its
     * source id.
     */
    private PurchaseResult stateForSource(final PurchaseSource source) {
        final PurchaseResult state;
        if (source instanceof SubscriptionCodeSource) {
            state = PurchaseResult.SubscriptionCodeRequired.INSTANCE;
        } else if (source instanceof EntitlementSource) {
            state = PurchaseResult.PurchaseRequired.INSTANCE;
        } else {
            state = PurchaseResult.SubscriptionRequired.INSTANCE;
        }
        return state;
    }

    /**
     * Checks the status of the given source and stores the result in the given cache.
     *
     * @param source  the source supposed to check
     * @param request the request
     * @return single that represents that API call
     */
    private Single<Response<SubscriptionResponse>> fetchStatus(final PurchaseSource source, final SubscriptionRequest request, final PurchaseCache containerProvider) {
        // The same id is the path key for the status call and the cache key for subscription
        // products and for clearSubscription.
        final String sourceId = source.getSourceId();
        return subscriptionApi
                .checkStatus(sourceId, request)
                .doOnSuccess(response -> {
                    final SubscriptionResponse purchase = response.body();
                    final PurchaseResult state = stateForSource(source);
                    final PurchaseCache container = containerProvider;
                    // When the server asks for a reset, earlier entries for this source are
                    // cleared before the new ids go in. Without a reset, the new ids are added on
                    // top of whatever the cache already holds for the source.
                    if (purchase.shouldReset()) {
                        container.clearSubscription(sourceId);
                    }
                    // Each active id goes into exactly one bucket, picked by the source kind.
                    // Expired ids follow the same split below.
                    for (final String productId : purchase.getActiveIds()) {
                        if (state instanceof PurchaseResult.PurchaseRequired) {
                            container.addPurchase(productId);
                        } else if (state instanceof PurchaseResult.SubscriptionRequired) {
                            container.addSubscriptionProduct(sourceId, productId);
                        } else if (state instanceof PurchaseResult.SubscriptionCodeRequired) {
                            container.addCode(productId);
                        }
                    }
                    for (final String productId : purchase.getInactiveIds()) {
                        if (state instanceof PurchaseResult.PurchaseRequired) {
                            container.addExpiredPurchase(productId);
                        } else if (state instanceof PurchaseResult.SubscriptionRequired) {
                            container.addExpiredSubscriptionProduct(sourceId, productId);
                        } else if (state instanceof PurchaseResult.SubscriptionCodeRequired) {
                            container.addExpiredCode(productId);
                        }
                    }
                    // True when the response names any product, active or expired. For example, no
                    // active ids and one inactive id still gives true.
                    final boolean hasActive = !purchase.getActiveIds().isEmpty();
                    final boolean hasInactive = !purchase.getInactiveIds().isEmpty();
                    final boolean subscriptionActiveOrExpired =
                            hasActive || hasInactive;
                    // Code sources report HAS_ACTIVE_SUBSCRIPTION_CODE. Other non-entitlement
                    // sources report HAS_ACTIVE_SUBSCRIPTION. Entitlement sources report nothing
                    // here.
                    if (state instanceof PurchaseResult.SubscriptionCodeRequired) {
                        eventTracker.trackView("HAS_ACTIVE_SUBSCRIPTION_CODE", subscriptionActiveOrExpired);
                    } else if (!(state instanceof PurchaseResult.PurchaseRequired)) {
                        eventTracker.trackView("HAS_ACTIVE_SUBSCRIPTION", subscriptionActiveOrExpired);
                    }
                    // The listener event depends on the source kind: subscriptions trigger
                    // onSubscriptionsChanged, codes trigger onSubscribed and entitlement triggers
                    // onTrialsUpdated. The notify methods post to the main thread, so the thread
                    // this callback runs on does not matter.
                    if (state instanceof PurchaseResult.SubscriptionRequired) {
                        notifySubscriptionsChanged();
                    } else if (state instanceof PurchaseResult.SubscriptionCodeRequired) {
                        notifySubscribed();
                    } else if (state instanceof PurchaseResult.PurchaseRequired) {
                        notifyTrialsUpdated();
                    }
                });
    }

    /**
     * Returns the cached price info for the given product id.
     *
     * @param productId the product id
     * @return the price info, or null if unknown
     */
    @Override
    public ProductPrice getPurchaseDetails(String productId) {
        // Reads the cache only and never fetches; it returns null until applyPrices has stored a
        // price for the id, for example through loadPurchaseDetailsAsync, purchase or subscribe.
        return purchaseCache.getPrice(productId);
    }

    /**
     * Fetches the purchase details for the list of skuIds
     *
     * @return a single emitting the price info per product id
     */
    @Override
    public Single<Map<String, ProductPrice>> loadPurchaseDetailsAsync(final List<String> skuIds) {
        // Deferred so the cache is inspected when the Single is subscribed, not when it is
        // created; the work then runs on the io scheduler.
        return Single.defer(() -> loadPurchaseDetails(skuIds))
                .subscribeOn(Schedulers.io());
    }

    private SingleSource loadPurchaseDetails(final List<String> skuIds) throws Exception {
        // Duplicates are removed so no product is fetched or emitted twice. Cached prices are
        // emitted as they are. Unknown ids are fetched in one call, the result is stored in the
        // cache, and the prices are read back from the cache, so only products the cache now knows
        // are emitted. For example, [a, b, a] with only a cached gives products [a, b]; b is
        // fetched, applied, re-read, and the result is {a: priceA, b: priceB}. associateBy keys
        // the map by each price's own product id.
        final List<String> products = CollectionsKt.distinct(skuIds);
        final List<ProductPrice> purchases = CollectionsKt.mapNotNull(products, this::getPurchaseOrNull);
        final List<String> unknownSkus = CollectionsKt.filter(products, this::isProductUnknown);
        return Observable
                .fromIterable(purchases)
                .mergeWith(
                        Single
                                .fromCallable(() -> fetchPricesForList(unknownSkus))
                                .subscribeOn(Schedulers.io())
                                .doOnSuccess(this::applyPriceMap)
                                .map(details -> CollectionsKt.mapNotNull(details.keySet(), this::getPurchaseOrNull))
                                .flattenAsObservable(values -> values)
                )
                .toList()
                .map(prices -> CollectionsKt.associateBy(prices, ProductPrice::getProductId));
    }

    private ProductPrice getPurchaseOrNull(final String id) {
        return purchaseCache.getPrice(id);
    }

    /**
     * Returns boxed Boolean because Kotlin's filter takes a function returning Boolean, which Java
     * sees as the wrapper type.
     */
    private Boolean isProductUnknown(final String id) {
        return purchaseCache.getPrice(id) == null;
    }

    /**
     * Blocking; it runs inside fromCallable on io and returns product id mapped to that product's
     * detail map, the shape applyPrices expects.
     */
    private Map<String, Map<String, String>> fetchPricesForList(final List<String> skus) throws Exception {
        return BillingHelper.fetchProductDetails(billingClient, skus);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<SubscriptionCodesAddResult> checkCodesOnline(final Set<String> codes) {
        // Codes are compared as SubscriptionCode objects, so containsAll depends on
        // SubscriptionCode equality. If every given code is already stored, the result is an empty
        // add result with no network call, whether or not the device is online. Offline with at
        // least one new code gives OfflineException.
        final Set<SubscriptionCode> originalCodes = getSubscriptionCodes();
        final Set<SubscriptionCode> containedCodes = CollectionsKt.toSet(CollectionsKt.map(codes, SubscriptionCode::new));
        if (!connectivity.isConnected() && !originalCodes.containsAll(containedCodes)) {
            return Single.error(new OfflineException());
        }
        if (originalCodes.containsAll(containedCodes)) {
            return Single.just(new SubscriptionCodesAddResult());
        }
        final Map<String, String> data = new HashMap<>(1);
        // All given codes, not only the new ones, are sent as one comma-joined receipt under the
        // "subscriptionCode" type.
        data.put("receipt", Joiner.on(',').join(codes));
        final SubscriptionRequest request = new SubscriptionRequest(data, "subscriptionCode");
        return subscriptionApi
                .checkStatus("subscriptionCode", request)
                .map(response -> {
                    final SubscriptionResponse codesResponse = response.body();
                    // A null body returns an empty first set and all requested codes in the second
                    // set, the position activeCodes fills below. onCodesResult then notifies
                    // subscribed whenever codes is non-empty.
                    if (codesResponse == null) {
                        return new SubscriptionCodesAddResult(Collections.<String>emptySet(), codes);
                    }
                    // missingCodes ends as the requested codes the server did not return, and
                    // activeCodes as every code it returned. For example, requesting {A, B} with a
                    // response of "A,C" gives missing {B} and active {A, C}.
                    final Set<SubscriptionCode> missingCodes = new HashSet<>(containedCodes);
                    final Set<SubscriptionCode> activeCodes = new HashSet<>();
                    final String responseCodes = codesResponse.getCodes();
                    if (responseCodes != null) {
                        final Set<String> returnedCodeStrings = CollectionsKt.toSet(Splitter.on(',').split(responseCodes));
                        final Set<SubscriptionCode> returnedCodes = CollectionsKt.toSet(CollectionsKt.map(returnedCodeStrings, SubscriptionCode::new));
                        // If the server returned every requested code, the method returns at once
                        // with the returned strings. In that case storage, the cache and tracking
                        // are left unchanged.
                        if (returnedCodes.containsAll(containedCodes)) {
                            return new SubscriptionCodesAddResult(Collections.emptySet(), returnedCodeStrings);
                        }
                        missingCodes.removeAll(returnedCodes);
                        activeCodes.addAll(returnedCodes);
                    }
                    // The stored set becomes the previously stored codes plus the missing codes;
                    // returned codes are not added here. Continuing the example with {X} already
                    // stored, the saved set is {X, B}.
                    final Set<SubscriptionCode> allCodes = new HashSet<>(originalCodes.size() + missingCodes.size());
                    allCodes.addAll(originalCodes);
                    allCodes.addAll(missingCodes);
                    saveSubscriptionCodes(allCodes);
                    // Product ids from the response go into the live cache's code buckets, on
                    // whatever thread the API call emits on.
                    for (final String activeProductId : codesResponse.getActiveIds()) {
                        purchaseCache.addCode(activeProductId);
                    }
                    for (final String expiredProductId : codesResponse.getInactiveIds()) {
                        purchaseCache.addExpiredCode(expiredProductId);
                    }
                    if (eventTracker != null) {
                        for (final SubscriptionCode missingCode : missingCodes) {
                            eventTracker.trackAction(new SubscriptionCodeAdded(missingCode.getCode()));
                        }
                        // Reports true whenever any code is stored after the save, whatever the
                        // server said about activity.
                        eventTracker.trackView("HAS_ACTIVE_SUBSCRIPTION_CODE", !allCodes.isEmpty());
                    }

                    return new SubscriptionCodesAddResult(
                            CollectionsKt.toSet(CollectionsKt.map(missingCodes, SubscriptionCode::getCode)),
                            CollectionsKt.toSet(CollectionsKt.map(activeCodes, SubscriptionCode::getCode))
                    );
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onCodesResult)
                .doOnError(this::onCodesError);
    }

    private void saveSubscriptionCodes(final Set<SubscriptionCode> subscriptionCodes) {
        // The whole set replaces the stored value, so callers must pass the complete code set, not
        // only the changes.
        final String json = gson.toJson(subscriptionCodes);
        // All codes are stored as one JSON set under a single key. getSubscriptionCodes and
        // buildSubscriptionCodeUpdates read them back from there. Each save is told to the
        // observeEvents subscribers.
        keyValueStore.putString("kiosk_subscription_codes_sorted", json);
        eventSubject.onNext(new SubscriptionCodesEvent());
    }

    /**
     * Moves codes stored under the legacy keys into the current subscription codes storage.
     */
    void migrateLegacyCodes() {
        // There are three legacy sources: one plain code string and two JSON string sets. A null
        // or empty value counts as absent. If all three are absent, nothing is saved or removed.
        final String subscriptionCode = keyValueStore.getString("subscription_code", null);
        final String couponCodesJson = keyValueStore.getString("kiosk_coupon_codes", null);
        final String subscriptionCodesJson = keyValueStore.getString("kiosk_subscription_codes", null);

        final boolean hasSubscriptionCode = !TextUtils.isEmpty(subscriptionCode);
        final boolean hasCouponCodes = !TextUtils.isEmpty(couponCodesJson);
        final boolean hasSubscriptionCodes = !TextUtils.isEmpty(subscriptionCodesJson);
        // The migrated set replaces whatever is stored under the current key; it is not merged
        // with it. All three legacy keys are removed even if a set failed to parse, so a corrupt
        // legacy set is dropped, not retried.
        if (hasSubscriptionCode || hasCouponCodes || hasSubscriptionCodes) {
            final Set<SubscriptionCode> migratedCodes = new HashSet<>(4);
            if (hasSubscriptionCode) {
                migratedCodes.add(new SubscriptionCode(subscriptionCode));
            }
            if (hasCouponCodes) {
                try {
                    final Set<String> couponCodes = gson.fromJson(couponCodesJson, new StringSetTypeToken().getType());
                    // If fromJson yields null, iterating it throws inside the try, and the catch
                    // logs it like any parse error.
                    for (final String code : couponCodes) {
                        migratedCodes.add(new SubscriptionCode(code));
                    }
                } catch (Exception e) {
                    logger.warn("Error during migration of coupon codes: {}", e.getMessage());
                }
            }
            if (hasSubscriptionCodes) {
                try {
                    final Set<String> subscriptionCodes = gson.fromJson(subscriptionCodesJson, new StringSetTypeToken().getType());
                    for (final String code : subscriptionCodes) {
                        migratedCodes.add(new SubscriptionCode(code));
                    }
                } catch (Exception e) {
                    logger.warn("Error during migration of subscription codes: {}", e.getMessage());
                }
            }
            saveSubscriptionCodes(migratedCodes);
            keyValueStore.remove("subscription_code");
            keyValueStore.remove("kiosk_coupon_codes");
            keyValueStore.remove("kiosk_subscription_codes");
        }
    }

    /**
     * @return the stored subscription codes, or an empty set if subscriptions and subscription codes are disabled
     */
    @Override
    public Set<SubscriptionCode> getSubscriptionCodes() {
        // When both features are off, an immutable empty set is returned. Otherwise a freshly
        // parsed mutable set is returned, which removeStaleCodes modifies in place.
        if (!settings.isSubscriptionEnabled() && !settings.isSubscriptionCodesEnabled()) {
            return Collections.emptySet();
        }
        final String codesJson = keyValueStore.getString("kiosk_subscription_codes_sorted", null);
        if (!TextUtils.isEmpty(codesJson)) {
            return gson.fromJson(codesJson, SubscriptionCode.SET_TYPE);
        }

        return new HashSet<>();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * @return whether or not a subscription code has been set on the device
     */
    public boolean hasSubscriptionCodes() {
        // Parses the stored JSON on every call, and is false whenever both subscriptions and
        // subscription codes are disabled.
        return !getSubscriptionCodes().isEmpty();
    }

    @Override
    public Observable<SubscriptionCodesEvent> observeEvents() {
        // hide() keeps callers from casting the result back to a Subject and emitting events
        // themselves.
        return eventSubject.hide();
    }

    /**
     * keptCode holds the codes to remove from storage. If nothing is stored, the result is (empty,
     * keptCode) and storage is untouched. Otherwise the cache entries for every product in
     * readCachedSubscription's code response are removed, active and expired, and not only those
     * of the removed codes. If no code remains, the empty set is saved and returned without a
     * re-check. Otherwise buildSubscriptionCompletable refills the cache from the remaining codes
     * before the result is emitted; if that re-check fails, the Single fails.
     */
    private SingleSource<SubscriptionCodesRemoveResult> removeStaleCodes(final Set<String> keptCode) throws Exception {
        final List<SubscriptionCode> passed = CollectionsKt.map(keptCode, SubscriptionCode::new);
        final Set<SubscriptionCode> codes = getSubscriptionCodes();
        if (codes.isEmpty()) {
            return Single.just(
                    new SubscriptionCodesRemoveResult(Collections.<String>emptySet(), keptCode)
            );
        }
        // Safe to mutate here: the empty immutable set returned above has already led to an early
        // return.
        codes.removeAll(passed);
        final SubscriptionResponse data = subscriptionApi.readCachedSubscription("subscriptionCode");
        if (data != null) {
            for (String active : data.getActiveIds()) {
                purchaseCache.removeCode(active);
            }
            for (String expired : data.getInactiveIds()) {
                purchaseCache.removeExpiredCode(expired);
            }
        }
        if (eventTracker != null) {
            // A removal event is tracked for every passed code, including codes that were not
            // stored.
            for (final SubscriptionCode code : passed) {
                eventTracker.trackAction(new SubscriptionCodeRemoved(code.getCode()));
            }
        }
        saveSubscriptionCodes(codes);
        if (codes.isEmpty()) {
            return Single.just(
                    new SubscriptionCodesRemoveResult(keptCode, Collections.<String>emptySet())
            );
        }
        final SubscriptionCodesRemoveResult removeResult = new SubscriptionCodesRemoveResult(keptCode,
                CollectionsKt.toSet(CollectionsKt.map(codes, SubscriptionCode::getCode)));

        // Re-checks the remaining codes against the live cache and then emits the remove result
        // with the codes that remain.
        return buildSubscriptionCompletable(purchaseCache)
                .toSingleDefault(removeResult);
    }

    /**
     * Removes the given codes and re-checks the remaining ones.
     *
     * @param originalCodes codes to remove
     * @return single to handle operation
     */
    @Override
    public Single<SubscriptionCodesRemoveResult> checkSubscriptionCodes(final Set<String> originalCodes) {
        // Deferred and subscribed on io, so the storage reads and writes and the cached-response
        // read all happen off the caller's thread. onRemovalResult then runs on the main thread.
        return Single
                .defer(() -> removeStaleCodes(originalCodes))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onRemovalResult);
    }

    private void onCodesResult(final SubscriptionCodesAddResult event) throws Exception {
        // Any active code in the result counts as subscribed; an empty active set counts as
        // unsubscribed.
        if (!event.getActiveCodes().isEmpty()) {
            notifySubscribed();
        } else {
            notifyUnsubscribed();
        }
    }

    private void onRemovalResult(final SubscriptionCodesRemoveResult event) throws Exception {
        // Subscribed as long as any stored code remains after the removal.
        if (!event.getRemainingCodes().isEmpty()) {
            notifySubscribed();
        } else {
            notifyUnsubscribed();
        }
    }

    private void onCodesError(final Throwable throwable) throws Exception {
        // A forbidden response means the codes are rejected, so listeners hear onUnsubscribed. Any
        // other throwable is reported as a failed check.
        if (throwable instanceof SubscriptionCheckerForbiddenException) {
            notifyUnsubscribed();
        } else {
            notifyCheckFailed();
        }
    }

    /**
     * Check whether or not a subscription covering the given issue is active
     *
     * @return true if subscribed, false if not
     */
    public boolean isSubscriptionActive(final Issue item) {
        // Reads the current cache by the issue's id and product id, so the answer can change after
        // updateFromSnapshot or refreshCache.
        return purchaseCache.isActive(item.getId(), item.getProductId());
    }

    /**
     * Notifies all listeners that the check was forbidden.
     */
    protected void notifyForbidden() {
        // The listener set is copied on the calling thread before posting. A listener removed
        // after this call still receives this event, and one added later does not. Null entries
        // are skipped. The other notify methods follow the same pattern.
        final Set<Listener> listeners = new HashSet<>(this.listeners);
        runOnMainThread(() -> {
            for (final Listener listener : listeners) {
                if (listener != null) {
                    listener.onForbidden();
                }
            }
        });
    }

    /**
     * Notifies all listeners that the trials were updated.
     */
    protected void notifyTrialsUpdated() {
        // Fired by fetchStatus for entitlement sources and by handleEntitlementResponse.
        final Set<Listener> listeners = new HashSet<>(this.listeners);
        runOnMainThread(() -> {
            for (final Listener listener : listeners) {
                if (listener != null) {
                    listener.onTrialsUpdated();
                }
            }
        });
    }

    /**
     * Notifies all listeners that the restoration failed.
     */
    protected void notifyRestoreFailed() {
        // Fired when the entitlement response has no body or fails with anything other than
        // forbidden.
        final Set<Listener> listeners = new HashSet<>(this.listeners);
        runOnMainThread(() -> {
            for (final Listener listener : listeners) {
                if (listener != null) {
                    listener.onRestoreFailed();
                }
            }
        });
    }

    /**
     * Notifies all listeners that the user is subscribed.
     */
    protected void notifySubscribed() {
        // Fired by code checks and removals that leave active or remaining codes, and by
        // fetchStatus for code sources.
        final Set<Listener> listeners = new HashSet<>(this.listeners);
        runOnMainThread(() -> {
            for (final Listener listener : listeners) {
                if (listener != null) {
                    listener.onSubscribed();
                }
            }
        });
    }

    /**
     * Notifies all listeners that the user is not subscribed.
     */
    protected void notifyUnsubscribed() {
        final Set<Listener> listeners = new HashSet<>(this.listeners);
        runOnMainThread(() -> {
            for (final Listener listener : listeners) {
                if (listener != null) {
                    listener.onUnsubscribed();
                }
            }
        });
    }

    /**
     * Utility method to send a notification when a purchase fails
     *
     * @param productId the product id
     * @param reason    the reason of the failure
     */
    protected void notifyPurchaseFailed(final String productId, final FailureReason reason) {
        // Fired for every failed purchase or subscribe path, with the reason chosen by the caller;
        // productId is captured for the posted runnable.
        final Set<Listener> listeners = new HashSet<>(this.listeners);
        runOnMainThread(() -> {
            for (final Listener listener : listeners) {
                if (listener != null) {
                    listener.onPurchaseFailed(productId, reason);
                }
            }
        });
    }

    /**
     * Utility method to send a notification when a purchase succeeds
     *
     * @param productId the product id
     */
    protected void notifyPurchaseSucceeded(final String productId, final SubscriptionResponse subscription) {
        // Single purchases pass an empty SubscriptionResponse; subscriptions pass the server's
        // validated response.
        final Set<Listener> listeners = new HashSet<>(this.listeners);
        runOnMainThread(() -> {
            for (final Listener listener : listeners) {
                if (listener != null) {
                    listener.onPurchaseSucceeded(productId, subscription);
                }
            }
        });
    }

    /**
     * Utility method to send a notification when the subscriptions changed
     */
    protected void notifySubscriptionsChanged() {
        // Fired by fetchStatus for subscription sources and once at the end of updateFromSnapshot,
        // after the new cache is in place.
        final Set<Listener> listeners = new HashSet<>(this.listeners);
        runOnMainThread(() -> {
            for (final Listener listener : listeners) {
                if (listener != null) {
                    listener.onSubscriptionsChanged();
                }

            }
        });
    }

    /**
     * Utility method to send a notification when the subscription check failed
     */
    protected void notifyCheckFailed() {
        final Set<Listener> listeners = new HashSet<>(this.listeners);
        runOnMainThread(() -> {
            for (final Listener listener : listeners) {
                if (listener != null) {
                    listener.onCheckFailed();
                }

            }
        });
    }

    /**
     * Utility method to send a notification when the purchases state is unknown
     */
    protected void notifyUnknownState() {
        // Fired only by refreshCache, after the current cache has been cleared.
        final Set<Listener> listeners = new HashSet<>(this.listeners);
        runOnMainThread(() -> {
            for (final Listener listener : listeners) {
                if (listener != null) {
                    listener.onUnknownState();
                }
            }
        });
    }

    @Override
    public boolean isItemVisible(final KioskIssue item) {
        // Items that are not Issue instances, and issues not marked as requiring a subscription,
        // are always visible. Subscription issues are visible only while the cache reports them
        // active.
        if (item instanceof Issue) {
            final Issue issue = (Issue) item;
            if (issue.requiresSubscription()) {
                return isSubscriptionActive(issue);
            }
        }
        return true;
    }

    /**
     * Launches the purchase flow for the given product
     *
     * @param productId the product id
     */
    @Override
    public void purchase(final Activity activity, final String productId) {
        // An empty or null id returns after logging, without notifying listeners. Product details
        // are fetched on io. With no observeOn, launchPurchaseFlow then runs on that io thread
        // too, and any fetch error goes to handlePurchaseError.
        if (TextUtils.isEmpty(productId)) {
            logger.warn("Cannot start purchase flow for empty product id");
            return;
        }
        Single
                .fromCallable(() -> fetchProductsForPurchase(productId))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        products -> launchPurchaseFlow(activity, productId, products),
                        throwable -> handlePurchaseError(productId, throwable)
                );
    }

    private Map<String, Map<String, String>> fetchProductsForPurchase(final String productId) throws Exception {
        return BillingHelper.fetchProductDetails(billingClient, Collections.singletonList(productId));
    }

    private void launchPurchaseFlow(final Activity activity, final String productId, final Map<String, Map<String, String>> products) throws Exception {
        // Prices are applied before the flow so handlePurchaseSuccess can read this product's
        // price for tracking.
        purchaseCache.applyPrices(products);
        final Result<BillingPurchase, BillingException> result = BillingHelper.purchaseProduct(billingClient, activity, productId);
        // Ok carries the BillingPurchase in component1. Any other result carries a
        // BillingException in component2, whose reason is passed on.
        if (result instanceof Ok) {
            handlePurchaseSuccess(result.component1());
        } else {
            handleFailedPurchase(productId, result.component2().getReason());
        }
    }

    private void handlePurchaseError(final String productId, final Throwable throwable) throws Exception {
        // Every detail-fetch error is reported to listeners as UNKNOWN; only its message is
        // logged.
        logger.warn("Could not retrieve price for single purchase: {}", throwable.getMessage());
        notifyPurchaseFailed(productId, FailureReason.UNKNOWN);
    }

    @Override
    public SubscriptionState getSubscriptionState(final String sourceId, final String id, final String skuId) {
        // The cache returns every state that applies to this source, item and sku, and
        // pickBestState reduces them to one by priority, or null when none applies.
        return pickBestState(purchaseCache.getStates(sourceId, id, skuId));
    }

    @Override
    public SubscriptionState getSubscriptionStateFor(final Issue item) {
        // The issue's publication id is used as the source id.
        return getSubscriptionState(item.getPublicationId(), item.getId(), item.getProductId());
    }

    @Override
    public boolean isPurchased(final String skuId) {
        return purchaseCache.isPurchased(skuId);
    }

    @Override
    public String getSubscriptionProductId(final String issueId, final long publicationDate) {
        // The receipts' grants carry no periods: a subscription that grants the issue covers its date.
        return purchaseCache.getSubscriptionProductId(issueId);
    }

    @Override
    public boolean isEntitlementValid(final Issue item) {
        // Issues that need no entitlement are always valid. Otherwise any non-null state counts,
        // including the Required states. For example, a state set of {PurchaseRequired} gives
        // PurchaseRequired, which is non-null, so the result is true.
        if (!item.isEntitlementRequired()) {
            return true;
        }
        final SubscriptionState state = getSubscriptionState(item.getPublicationId(), item.getId(), item.getProductId());
        return state != null;
    }

    /**
     * Launches the subscribe flow for the given product.
     *
     * @param productId the product id
     */
    @Override
    public void subscribe(final Activity activity, final String productId) {
        logger.debug("subscribe[activity={}, productId={}]", activity, productId);
        if (TextUtils.isEmpty(productId)) {
            logger.warn("Cannot start subscribe flow for empty product id");
            return;
        }
        // Same sequence as purchase: details are fetched on io, the flow is launched on that
        // thread, and errors become UNKNOWN failures.
        Single
                .fromCallable(() -> fetchProductsForSubscribe(productId))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        products -> launchSubscribeFlow(activity, productId, products),
                        throwable -> handleSubscribeError(productId, throwable)
                );
    }

    private Map<String, Map<String, String>> fetchProductsForSubscribe(final String productId) throws Exception {
        return BillingHelper.fetchProductDetails(billingClient, Collections.singletonList(productId));
    }

    private void launchSubscribeFlow(final Activity activity, final String productId, final Map<String, Map<String, String>> products) throws Exception {
        purchaseCache.applyPrices(products);
        // Uses subscribeProduct instead of purchaseProduct; success and failure go through the
        // same handlers as single purchases.
        final Result<BillingPurchase, BillingException> result = BillingHelper.subscribeProduct(billingClient, activity, productId);
        if (result instanceof Ok) {
            handlePurchaseSuccess(result.component1());
        } else {
            handleFailedPurchase(productId, result.component2().getReason());
        }
    }

    private void handleSubscribeError(final String productId, final Throwable throwable) throws Exception {
        logger.warn("Could not retrieve price for subscription: {}", throwable.getMessage());
        notifyPurchaseFailed(productId, FailureReason.UNKNOWN);
    }

    /**
     * Tracks a cancelled purchase and notifies the listeners of the failure.
     *
     * @param productId the product id
     * @param reason    the reason of the failure
     */
    public void handleFailedPurchase(final String productId, final FailureReason reason) {
        // Only cancellations are tracked. Each Issue mapped to the product gets an IssueCancelled
        // action, and the product's publication subscription, if any, gets SubscriptionCancelled;
        // both can fire for one product. Listeners hear about every failure, whatever the reason.
        if (reason == FailureReason.CANCELLED) {
            final List<KioskIssue> items = purchaseCache.getItemsForProduct(productId);
            if (items != null) {
                for (final KioskIssue item : items) {
                    if (item instanceof Issue) {
                        final Issue issue = (Issue) item;
                        eventTracker.trackAction(new IssueCancelled(issue));
                    }
                }
            }
            final PublicationSubscription subscription = purchaseCache.getSubscriptionForProduct(productId);
            if (subscription != null) {
                eventTracker.trackAction(new SubscriptionCancelled(subscription));
            }
        }
        notifyPurchaseFailed(productId, reason);
    }

    /**
     * Handles a successful billing purchase: validates subscriptions with the server,
     * stores single purchases and tracks the purchase.
     *
     * @param purchase the billing purchase
     */
    public void handlePurchaseSuccess(final BillingPurchase purchase) {
        final String productId = purchase.getProductId();
        final PurchaseType type = purchase.getPurchaseType();
        switch (type) {
            case SUBSCRIPTION: {
                // A subscription is confirmed to listeners only after the server validates it in
                // handleSubscriptionCheckResponse. The tracking below runs at once, without
                // waiting for that validation.
                subscriptionApi
                        .checkProductStatus(productId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> handleSubscriptionCheckResponse(productId, response),
                                throwable -> handleSubscriptionCheckError(productId, throwable)
                        );
                final PublicationSubscription subscription = purchaseCache.getSubscriptionForProduct(productId);
                if (subscription != null) {
                    eventTracker.trackAction(new SubscriptionPurchased(subscription));
                    final ProductPrice price = purchaseCache.getPrice(productId);
                    // With no cached price, the ecommerce event is still sent, with amount 0.0 and
                    // an empty currency.
                    final Double amount;
                    final String currency;
                    if (price != null) {
                        amount = price.getPrice();
                        currency = price.getCurrency();
                    } else {
                        amount = 0.0;
                        currency = "";
                    }
                    eventTracker.trackItem(new SubscriptionPurchaseTracked(subscription, purchase.getOrderId(), amount, currency));
                }
                break;
            }
            case SINGLE_PURCHASE: {
                // Single purchases are stored in the cache and reported as succeeded at once, with
                // no server check, and with an empty SubscriptionResponse.
                purchaseCache.addSinglePurchase(productId);
                notifyPurchaseSucceeded(productId, new SubscriptionResponse());
                final List<KioskIssue> items = purchaseCache.getItemsForProduct(productId);
                if (items != null) {
                    for (final KioskIssue item : items) {
                        if (item instanceof Issue) {
                            final Issue issue = (Issue) item;
                            final KioskTrackingService tracker = eventTracker;
                            if (tracker != null) {
                                tracker.trackAction(new IssuePurchased(issue));
                                // The ecommerce item is tracked only when a price is cached; the
                                // IssuePurchased action is tracked either way.
                                final ProductPrice price = purchaseCache.getPrice(productId);
                                if (price != null) {
                                    final Double amount = price.getPrice();
                                    final String currency = price.getCurrency();
                                    final String orderId = purchase.getOrderId();
                                    eventTracker.trackItem(new IssuePurchaseTracked(issue, orderId, amount, currency));
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void handleSubscriptionCheckResponse(final String productId, final Response<SubscriptionResponse> response) throws Exception {
        // Entries are stored under productId as the source id and replace earlier entries for it.
        // A null body is reported as an UNKNOWN failure.
        final SubscriptionResponse subscription = response.body();
        if (subscription != null) {
            purchaseCache.clearSubscription(productId);
            for (final String active : subscription.getActiveIds()) {
                purchaseCache.addSubscriptionProduct(productId, active);
            }
            for (final String expired : subscription.getInactiveIds()) {
                purchaseCache.addExpiredSubscriptionProduct(productId, expired);
            }
            notifyPurchaseSucceeded(productId, subscription);
        } else {
            notifyPurchaseFailed(productId, FailureReason.UNKNOWN);
        }
    }

    private void handleSubscriptionCheckError(final String productId, final Throwable throwable) throws Exception {
        // A forbidden status call means the server rejected the purchase, reported as
        // VALIDATION_FAILED. Other errors become UNKNOWN.
        if (throwable instanceof SubscriptionCheckerForbiddenException) {
            notifyPurchaseFailed(productId, FailureReason.VALIDATION_FAILED);
        } else {
            notifyPurchaseFailed(productId, FailureReason.UNKNOWN);
        }
    }

    /**
     * Restores the purchases of the user, checks the subscription codes and the entitlement and
     * rebuilds the purchase cache.
     *
     * @param data the kiosk whose publications and issues are added to the cache
     */
    public void updateFromSnapshot(final Kiosk data) {
        // Blocks the calling thread: restorePurchases is called directly, and the three checks are
        // awaited with blockingAwait. The new cache starts with the old cache's prices, so prices
        // survive the swap.
        logger.info("update");
        final PurchaseCache external = new PurchaseCache();
        external.applyPrices(purchaseCache.getPriceSnapshot());
        final Consumer<Throwable> error = throwable -> logger.warn("Error during remote subscription check: {}", throwable.getMessage(), throwable);
        // Single purchases go straight into the new cache with no server check. Only subscriptions
        // are sent to the server, through buildPurchaseUpdates.
        final List<BillingPurchase> billingPurchases = BillingHelper.restorePurchases(billingClient);
        logger.info("[update] restored purchases: {}", billingPurchases);
        final List<BillingPurchase> subscriptions = CollectionsKt.filter(billingPurchases, purchase -> purchase.getPurchaseType() == PurchaseType.SUBSCRIPTION);
        final List<BillingPurchase> inAppPurchases = CollectionsKt.filter(billingPurchases, purchase -> purchase.getPurchaseType() == PurchaseType.SINGLE_PURCHASE);

        for (final BillingPurchase purchase : inAppPurchases) {
            external.addSinglePurchase(purchase.getProductId());
        }

        if (!inAppPurchases.isEmpty()) {
            eventTracker.trackView("HAS_PURCHASED_ISSUE", true);
        }

        // Each branch logs and swallows its own error, so a failing check neither stops the others
        // nor prevents the swap. The entitlement check starts only after refresh() finishes, and a
        // refresh failure is ignored.
        Completable
                .merge(
                        Arrays.asList(
                                buildSubscriptionCompletable(external)
                                        .doOnError(error)
                                        .onErrorComplete(),
                                buildPurchaseUpdates(subscriptions, external)
                                        .doOnError(error)
                                        .onErrorComplete(),
                                entitlementManager
                                        .refresh()
                                        .ignoreElement()
                                        .onErrorComplete()
                                        .andThen(buildEntitlementCompletable(external)
                                                .doOnError(error)
                                                .onErrorComplete())
                        )
                ).blockingAwait();

        // These read the new cache after all checks have finished writing to it.
        eventTracker.trackView("HAS_ACTIVE_SUBSCRIPTION_CODE", external.hasActiveSubscriptionCode());
        eventTracker.trackView("HAS_ACTIVE_SUBSCRIPTION", external.hasActiveSubscription());
        eventTracker.trackView("HAS_ACTIVE_TRIAL", CollectionsKt.any(data.getPublications(), Publication::hasTrial));
        // add the publication subscriptions and the issues that require an entitlement
        for (final Publication publication : data.getPublications()) {
            for (final PublicationSubscription subscription : publication.getSubscriptions()) {
                external.addPublicationSubscription(subscription);
            }
            // Only issues that need an entitlement and have a publication id are added; the others
            // never reach the cache.
            for (final Issue issue : publication.getIssues()) {
                final String pId = issue.getPublicationId();
                if (issue.isEntitlementRequired() && pId != null) {
                    external.addIssue(pId, issue);
                }
            }
        }
        // Swapped only once the cache is fully built. Listeners are then told that subscriptions
        // changed.
        this.purchaseCache = external;
        notifySubscriptionsChanged();
        logger.info("update done");
    }

    private ObservableSource<Pair<String, SubscriptionResponse>> fetchReceiptForProduct(final String type, final PurchaseCache provider, Pair<String, Map<String, String>> payload) throws Exception {
        // The product details map is extended in place with "productId". The whole map becomes the
        // request data, and receipt, signature and productId also build the ReceiptSource.
        final String productId = payload.first;
        final Map<String, String> purchase = payload.second;
        purchase.put("productId", productId);
        final PurchaseSource source = new ReceiptSource(purchase.get("receipt"), purchase.get("signature"), purchase.get("productId"));
        final Map<String, String> data = purchase;
        return fetchStatus(source, new SubscriptionRequest(data, type), provider)
                .toObservable()
                .map(response -> Pair.create(productId, response.body()));
    }

    private CompletableSource buildSinglePurchaseUpdates(final List<BillingPurchase> purchases, final PurchaseCache container) throws Exception {
        // Each purchase's product details are looked up, and products whose details are null or
        // empty are skipped. concatMap sends the status requests on io one at a time, in purchase
        // order, each filling the given container.
        final String type = billingClient.getProviderType();
        return Completable.merge(Arrays.asList(
                Observable
                        .fromIterable(purchases)
                        .map(BillingPurchase::getProductId)
                        .map(this::buildPriceEntry)
                        .filter(productPrice -> productPrice.second != null && !productPrice.second.isEmpty())
                        .observeOn(Schedulers.io())
                        .concatMap(payload -> fetchReceiptForProduct(type, container, payload))
                        .ignoreElements()));
    }

    private Completable buildPurchaseUpdates(final List<BillingPurchase> purchases, final PurchaseCache container) {
        // Deferred so the detail lookups happen when updateFromSnapshot's merge subscribes, not
        // when the Completable is built.
        return Completable.defer(() -> buildSinglePurchaseUpdates(purchases, container));
    }

    private Pair<String, Map<String, String>> buildPriceEntry(final String product) throws Exception {
        // getProductDetails may return null; the filter in buildSinglePurchaseUpdates drops such
        // entries.
        return Pair.create(product, billingClient.getProductDetails(product));
    }

    private void applyPriceMap(final Map<String, Map<String, String>> products) throws Exception {
        // Writes into the live cache field, not into a cache being built by updateFromSnapshot.
        purchaseCache.applyPrices(products);
    }

    private Completable buildEntitlementCompletable(final PurchaseCache external) {
        return Completable.defer(() -> buildEntitlementUpdates(external));
    }

    private CompletableSource buildEntitlementUpdates(final PurchaseCache container) throws Exception {
        // A request is made only when entitlement is enabled, the user is logged in and the
        // receipt is non-empty. Otherwise the Completable completes at once, and the container is
        // left unchanged.
        if (settings.isEntitlementEnabled() && entitlementManager.isLoggedIn()) {
            final String receipt = entitlementManager.getReceipt();
            if (receipt != null && !receipt.isEmpty()) {
                final PurchaseSource source = new EntitlementSource("entitlement");
                final Map<String, String> data = new HashMap<>();
                data.put("receipt", receipt);
                return Completable.fromSingle(fetchStatus(source, new SubscriptionRequest(data, "entitlement"), container));
            }
        }
        return Completable.complete();
    }

    private Completable buildSubscriptionCompletable(final PurchaseCache external) {
        return Completable.defer(() -> buildSubscriptionCodeUpdates(external));
    }

    private CompletableSource buildSubscriptionCodeUpdates(final PurchaseCache container) throws Exception {
        // Uses the same settings check as getSubscriptionCodes. All stored codes are comma-joined
        // into one receipt; for example, codes A and B give "A,B" or "B,A", following the set's
        // iteration order.
        final boolean isCodesVisible = settings.isSubscriptionEnabled() || settings.isSubscriptionCodesEnabled();
        if (isCodesVisible && hasSubscriptionCodes()) {
            final List<String> strings = CollectionsKt.map(getSubscriptionCodes(), SubscriptionCode::getCode);
            final String receipt = Joiner.on(',').join(strings);
            final SubscriptionCodeSource source = new SubscriptionCodeSource(receipt);
            final Map<String, String> purchase = new HashMap<>();
            purchase.put("receipt", receipt);
            return fetchStatus(source, new SubscriptionRequest(purchase, "subscriptionCode"), container)
                    .ignoreElement();
        }
        return Completable.complete();
    }

    /**
     * Checks the entitlement receipt with the subscription service and updates the cached purchases.
     */
    @Override
    public void refreshEntitlement(final Listener listener) {
        // No settings or login check here, and the receipt is sent even when it is null or empty.
        // Results go into the live cache as purchases.
        final Map<String, String> data = new HashMap<>();
        data.put("receipt", entitlementManager.getReceipt());
        final SubscriptionRequest request = new SubscriptionRequest(data, "entitlement");
        subscriptionApi
                .checkStatus("entitlement", request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bodyResponse -> handleEntitlementResponse(listener, bodyResponse),
                        throwable -> handleEntitlementError(listener, throwable)
                );
    }

    private void handleEntitlementResponse(final Listener listener, final Response<SubscriptionResponse> bodyResponse) throws Exception {
        final SubscriptionResponse checkResponse = bodyResponse.body();
        if (checkResponse != null) {
            for (final String item : checkResponse.getActiveIds()) {
                purchaseCache.addPurchase(item);
            }
            for (final String item : checkResponse.getInactiveIds()) {
                purchaseCache.addExpiredPurchase(item);
            }
            // Both the broadcast and the given listener are called, so a listener that is also
            // registered gets the callback twice: once directly on the main thread, and once later
            // from the posted broadcast.
            notifyTrialsUpdated();
            if (listener != null) {
                listener.onTrialsUpdated();
            }
        } else {
            notifyRestoreFailed();
            if (listener != null) {
                listener.onRestoreFailed();
            }
        }
    }

    private void handleEntitlementError(final Listener listener, final Throwable throwable) throws Exception {
        // Forbidden maps to onForbidden; any other error maps to onRestoreFailed, both broadcast
        // and sent to the given listener.
        if (throwable instanceof SubscriptionCheckerForbiddenException) {
            notifyForbidden();
            if (listener != null) {
                listener.onForbidden();
            }
        } else {
            notifyRestoreFailed();
            if (listener != null) {
                listener.onRestoreFailed();
            }
        }
    }

    @Override
    public Maybe<ProductPrice> observeProduct(final String productId) {
        // Emits the product's price if it is cached or can be fetched. Otherwise the map is empty
        // and the Maybe completes without a value.
        return loadPurchaseDetailsAsync(Collections.singletonList(productId))
                .map(Map::values)
                .flattenAsObservable(values -> values)
                .firstElement();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void refreshCache() {
        // Clears the current cache object in place and tells listeners the state is unknown until
        // a later update refills it.
        purchaseCache.clear();
        notifyUnknownState();
    }

    @Override
    public SharedFlow<PurchaseUpdate> getPurchaseUpdates() {
        // Always throws for this manager, whatever the call site.
        throw new UnsupportedOperationException("No supported for legacy Kiosk");
    }

    @Override
    public String getLocalizedPrice(final String productId, final String defaultContent) {
        // Delegates to the current cache and passes defaultContent through.
        return purchaseCache.getLocalizedPrice(productId, defaultContent);
    }

    /**
     * Keeps only the single purchases among the store purchases.
     */
    static void filterInAppPurchases(final Collection<BillingPurchase> purchases) {
        // Modifies the given collection in place, so it must be mutable; an unmodifiable
        // collection throws UnsupportedOperationException.
        purchases.removeIf(purchase -> purchase.getPurchaseType() != PurchaseType.SINGLE_PURCHASE);
    }

    /**
     * Keeps only the subscriptions among the store purchases.
     */
    static void filterInAppSubscriptions(final Collection<BillingPurchase> purchases) {
        // Like filterInAppPurchases, this mutates the given collection and keeps only subscription
        // entries.
        purchases.removeIf(purchase -> purchase.getPurchaseType() != PurchaseType.SUBSCRIPTION);
    }

    protected void runOnMainThread(final Runnable runnable) {
        // Always posts instead of running inline, so the callback runs after the current
        // main-thread message even when already on the main thread.
        mainHandler.post(runnable);
    }
}

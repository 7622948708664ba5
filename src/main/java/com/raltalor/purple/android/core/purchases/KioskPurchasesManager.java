package com.raltalor.purple.android.core.purchases;

import android.app.Activity;

import com.raltalor.purple.android.kiosk.purple.billing.FailureReason;
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice;
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.network.SubscriptionResponse;

import java.util.List;
import java.util.Map;

import io.reactivex.Maybe;
import io.reactivex.Single;
import kotlinx.coroutines.flow.SharedFlow;

/**
 * The kiosk's purchases: buying issues and subscriptions, their prices, and what the user may
 * read. The kiosk's sync hands each new kiosk over.
 */
public interface KioskPurchasesManager {

    /** Rebuilds the purchase state for the kiosk's publications and issues. */
    void updateFromSnapshot(Kiosk kiosk);

    /** The cached price of the product, or null. */
    ProductPrice getPurchaseDetails(String productId);

    /**
     * Several prices in one load, keyed by product id.
     */
    Single<Map<String, ProductPrice>> loadPurchaseDetailsAsync(List<String> productIds);

    /**
     * A Maybe, so it may complete without a price.
     */
    Maybe<ProductPrice> observeProduct(String productId);

    /** The product's price as shown to the user, or the default. */
    String getLocalizedPrice(String productId, String defaultContent);

    void onStart();

    void onStop();

    boolean isItemVisible(KioskIssue item);

    /**
     * Both purchase and subscribe take the Activity that the purchase flow starts from.
     */
    void purchase(Activity activity, String productId);

    void subscribe(Activity activity, String productId);

    /** The best way the user may read the item of the publication, or null if none. */
    SubscriptionState getSubscriptionState(String publicationId, String id, String productId);

    SubscriptionState getSubscriptionStateFor(Issue item);

    boolean isPurchased(String productId);

    /** The product of the subscription whose receipt grants the issue published at that time, or null. */
    String getSubscriptionProductId(String issueId, long publicationDate);

    boolean isEntitlementValid(Issue item);

    /** Checks the entitlement with the subscription server; the listener hears the outcome too. */
    void refreshEntitlement(Listener listener);

    /** Forgets every purchase until the next update. */
    void refreshCache();

    /**
     * Emits UPDATED, the only PurchaseUpdate, when the purchases change.
     */
    SharedFlow<PurchaseUpdate> getPurchaseUpdates();

    /**
     * Listeners are called on the main thread; removeListener stops the calls.
     */
    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** A change of the purchases. */
    enum PurchaseUpdate {
        UPDATED
    }

    /** Told about purchases and the checks of subscriptions, codes and entitlements, on the main thread. */
    interface Listener {
        /**
         * Every callback has an empty default, so a listener overrides only the ones it needs.
         */
        default void onPurchaseSucceeded(String productId, SubscriptionResponse response) {
        }

        default void onPurchaseFailed(String productId, FailureReason reason) {
        }

        default void onSubscriptionsChanged() {
        }

        default void onSubscribed() {
        }

        default void onUnsubscribed() {
        }

        default void onTrialsUpdated() {
        }

        default void onForbidden() {
        }

        default void onRestoreFailed() {
        }

        default void onCheckFailed() {
        }

        default void onUnknownState() {
        }
    }
}

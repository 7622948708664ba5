/*
 * Every public method is synchronized on the instance, so the sets and maps change together under
 * one lock. Receipts, codes and purchases only record granted ids. A read builds the item's id set
 * (issue, product and the publication taken from publicationsByIssue) and matches it through
 * grants, which also follows a granted subscription product to its publication via
 * subscriptionsByProduct. Issue-to-publication and product-to-publication matching therefore
 * depends on addIssue and addPublicationSubscription having run before the read.
 */
package com.raltalor.purple.android.kiosk.purple.purchases;

import com.raltalor.purple.android.core.purchases.SubscriptionState;
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice;
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the user owns, in memory: store prices, issues bought in the store, the ids granted by
 * subscription receipts (per receipt), by subscription codes and by the entitlement, and the
 * kiosk's subscriptions and paid issues by product. An id granted is a product, publication or
 * issue id; a subscription product grants its publication.
 */
public class PurchaseCache {

    /**
     * Raw store detail maps keyed by product id; each read turns them into a ProductPrice again.
     */
    private final Map<String, Map<String, String>> prices = new HashMap<>();
    private final Set<String> singlePurchases = new HashSet<>();
    private final Set<String> purchases = new HashSet<>();
    private final Set<String> expiredPurchases = new HashSet<>();
    private final Set<String> codes = new HashSet<>();
    private final Set<String> expiredCodes = new HashSet<>();
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final Map<String, Set<String>> expiredSubscriptions = new HashMap<>();
    private final Map<String, PublicationSubscription> subscriptionsByProduct = new HashMap<>();
    private final Map<String, List<KioskIssue>> issuesByProduct = new HashMap<>();
    private final Map<String, String> publicationsByIssue = new HashMap<>();

    public synchronized ProductPrice getPrice(String productId) {
        final Map<String, String> details = prices.get(productId);
        // Returns null for a product the store has not described.
        return details != null ? ProductPrice.fromDetails(productId, details) : null;
    }

    /** Stores the store's product details, by product id. */
    public synchronized void applyPrices(Map<String, Map<String, String>> productDetails) {
        // putAll merges the new details in: products missing from the new map keep their old
        // details.
        prices.putAll(productDetails);
    }

    public synchronized Map<String, Map<String, String>> getPriceSnapshot() {
        // The copy is shallow, so callers can iterate it outside the lock but share the inner
        // detail maps.
        return new HashMap<>(prices);
    }

    /**
     * getPrice takes the same reentrant lock. A missing price or missing formatted price falls
     * back to defaultContent.
     */
    public synchronized String getLocalizedPrice(String productId, String defaultContent) {
        final ProductPrice price = getPrice(productId);
        return price != null && price.getFormattedPrice() != null ? price.getFormattedPrice() : defaultContent;
    }

    public synchronized void addSinglePurchase(String productId) {
        singlePurchases.add(productId);
    }

    public synchronized void addPurchase(String id) {
        purchases.add(id);
    }

    public synchronized void addExpiredPurchase(String id) {
        expiredPurchases.add(id);
    }

    public synchronized void addCode(String id) {
        codes.add(id);
    }

    public synchronized void addExpiredCode(String id) {
        expiredCodes.add(id);
    }

    public synchronized void removeCode(String id) {
        codes.remove(id);
    }

    public synchronized void removeExpiredCode(String id) {
        expiredCodes.remove(id);
    }

    public synchronized void addSubscriptionProduct(String sourceId, String id) {
        // Grants are grouped by source id, so clearSubscription can drop one receipt's grants
        // without touching the others.
        subscriptions.computeIfAbsent(sourceId, key -> new HashSet<>()).add(id);
    }

    public synchronized void addExpiredSubscriptionProduct(String sourceId, String id) {
        expiredSubscriptions.computeIfAbsent(sourceId, key -> new HashSet<>()).add(id);
    }

    /** Forgets what the source's receipt granted, active and expired. */
    public synchronized void clearSubscription(String sourceId) {
        subscriptions.remove(sourceId);
        expiredSubscriptions.remove(sourceId);
    }

    public synchronized void addPublicationSubscription(PublicationSubscription subscription) {
        subscriptionsByProduct.put(subscription.getProductId(), subscription);
    }

    /** Registers a paid issue of the publication. */
    public synchronized void addIssue(String publicationId, Issue issue) {
        // Every issue records its publication, but it is listed under its product only when it has
        // a product id.
        publicationsByIssue.put(issue.getId(), publicationId);
        if (issue.getProductId() != null) {
            issuesByProduct.computeIfAbsent(issue.getProductId(), key -> new ArrayList<>()).add(issue);
        }
    }

    public synchronized List<KioskIssue> getItemsForProduct(String productId) {
        // Returns null, not an empty list, when no paid issue has the product.
        return issuesByProduct.get(productId);
    }

    public synchronized PublicationSubscription getSubscriptionForProduct(String productId) {
        return subscriptionsByProduct.get(productId);
    }

    public synchronized boolean isPurchased(String productId) {
        // Only exact product ids in the two purchase sets count; subscriptions and codes are not
        // consulted here.
        return singlePurchases.contains(productId) || purchases.contains(productId);
    }

    /** Whether a subscription receipt or code grants the issue (or its product or publication). */
    public synchronized boolean isActive(String issueId, String productId) {
        // For example, issue i1 of publication p1 with product x gives {p1, i1, x}. The issue is
        // active when a code or any receipt grants one of these ids or a subscription product of
        // p1.
        final Set<String> ids = idsOf(publicationsByIssue.get(issueId), issueId, productId);
        return grants(codes, ids) || grantsBySubscription(ids);
    }

    /** The subscription product whose receipt grants the issue (or its publication), or null. */
    public synchronized String getSubscriptionProductId(String issueId) {
        // The product id is not part of the match here. If several receipts match, which one is
        // returned follows HashMap order and is not fixed.
        final Set<String> ids = idsOf(publicationsByIssue.get(issueId), issueId);
        for (final Map.Entry<String, Set<String>> entry : subscriptions.entrySet()) {
            if (grants(entry.getValue(), ids)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Every way the user owns the item of the publication (its own one when null). */
    public synchronized Set<SubscriptionState> getStates(String publicationId, String id, String productId) {
        // Without a publication id, the item's own publication from the kiosk counts.
        final Set<String> ids = idsOf(publicationId != null ? publicationId : publicationsByIssue.get(id), id, productId);
        // The states add up, and an empty set means no ownership was found. A single purchase
        // counts only for its exact product id. A receipt yields SubscriptionRequired, a purchase
        // PurchaseRequired and a code SubscriptionCodeRequired.
        final Set<SubscriptionState> states = new HashSet<>();
        if (singlePurchases.contains(productId)) {
            states.add(SubscriptionState.Active.INSTANCE);
        }
        if (grantsBySubscription(ids)) {
            states.add(SubscriptionState.PurchaseResult.SubscriptionRequired.INSTANCE);
        }
        // Unlike singlePurchases, purchases go through grants, so a purchased subscription product
        // also covers its publication.
        if (grants(purchases, ids)) {
            states.add(SubscriptionState.PurchaseResult.PurchaseRequired.INSTANCE);
        }
        if (grants(codes, ids)) {
            states.add(SubscriptionState.PurchaseResult.SubscriptionCodeRequired.INSTANCE);
        }
        return states;
    }

    public synchronized boolean hasActiveSubscription() {
        // Returns true as soon as any receipt has granted at least one id.
        for (final Set<String> granted : subscriptions.values()) {
            if (!granted.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasActiveSubscriptionCode() {
        return !codes.isEmpty();
    }

    public synchronized void clear() {
        // Clears everything, including prices and the kiosk's product maps.
        prices.clear();
        singlePurchases.clear();
        purchases.clear();
        expiredPurchases.clear();
        codes.clear();
        expiredCodes.clear();
        subscriptions.clear();
        expiredSubscriptions.clear();
        subscriptionsByProduct.clear();
        issuesByProduct.clear();
        publicationsByIssue.clear();
    }

    /**
     * Called only from synchronized methods, so it always runs under the instance lock.
     */
    private boolean grantsBySubscription(Set<String> ids) {
        for (final Set<String> granted : subscriptions.values()) {
            if (grants(granted, ids)) {
                return true;
            }
        }
        return false;
    }

    /** Whether one of the granted ids is one of the item's, or a subscription of its publication. */
    private boolean grants(Set<String> granted, Set<String> ids) {
        // For example, granted {m} with subscriptionsByProduct mapping m to publication p1 matches
        // ids {p1, i1} through the publication, even though m itself is not among the ids.
        for (final String grantedId : granted) {
            final PublicationSubscription subscription = subscriptionsByProduct.get(grantedId);
            if (ids.contains(grantedId) || (subscription != null && ids.contains(subscription.getPublicationId()))) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> idsOf(String... ids) {
        // The varargs may hold nulls, such as an unknown publication; removing null turns
        // idsOf(null, "i1") into {"i1"}.
        final Set<String> result = new HashSet<>(Arrays.asList(ids));
        result.remove(null);
        return result;
    }
}

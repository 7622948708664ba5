package com.raltalor.purple.android.kiosk.purple.purchases;

import io.reactivex.h0.o_2;

import java.util.Collection;

/**
 * Filters the emitted collection in place through PurchaseManager and re-emits that same instance;
 * the input must be a Collection.
 */
public final class SubscriptionsCollectionMapper implements o_2 {
    public static final SubscriptionsCollectionMapper INSTANCE = new SubscriptionsCollectionMapper();

    private SubscriptionsCollectionMapper() {}

    @Override
    public final Object apply(Object o) throws Exception {
        final Collection subscriptions = (Collection) o;
        PurchaseManager.filterInAppSubscriptions(subscriptions);
        return subscriptions;
    }
}

package com.raltalor.purple.android.kiosk.purple.purchases;

import io.reactivex.functions.Function;

import java.util.Collection;

/**
 * An RxJava Function that casts its input to a Collection, passes it to
 * PurchaseManager.filterInAppSubscriptions, and returns that same collection instance through one
 * shared INSTANCE.
 */
public final class SubscriptionsCollectionMapper implements Function {
    public static final SubscriptionsCollectionMapper INSTANCE = new SubscriptionsCollectionMapper();

    private SubscriptionsCollectionMapper() {}

    @Override
    public final Object apply(Object o) throws Exception {
        final Collection subscriptions = (Collection) o;
        PurchaseManager.filterInAppSubscriptions(subscriptions);
        return subscriptions;
    }
}

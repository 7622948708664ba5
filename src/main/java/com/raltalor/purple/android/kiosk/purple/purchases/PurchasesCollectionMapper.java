/*
 * An RxJava Function that casts its input to a Collection, passes it to
 * PurchaseManager.filterInAppPurchases, and returns that same collection instance through the
 * single shared INSTANCE.
 */
package com.raltalor.purple.android.kiosk.purple.purchases;

import io.reactivex.functions.Function;

import java.util.Collection;

public final class PurchasesCollectionMapper implements Function {
    public static final PurchasesCollectionMapper INSTANCE = new PurchasesCollectionMapper();

    private PurchasesCollectionMapper() {}

    @Override
    public final Object apply(Object o) throws Exception {
        final Collection purchases = (Collection) o;
        PurchaseManager.filterInAppPurchases(purchases);
        return purchases;
    }
}

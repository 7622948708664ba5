/*
 * A single shared Kotlin zero-argument function object whose invoke returns the fixed text
 * onBillingServiceDisconnected, for callers that take a Function0 rather than a plain value.
 */
package com.raltalor.purple.android.kiosk.purple.billing.google;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BillingServiceDisconnectedMessage extends Lambda<Object> implements Function0<Object> {
    public static final BillingServiceDisconnectedMessage INSTANCE = new BillingServiceDisconnectedMessage();

    BillingServiceDisconnectedMessage() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return "onBillingServiceDisconnected";
    }
}

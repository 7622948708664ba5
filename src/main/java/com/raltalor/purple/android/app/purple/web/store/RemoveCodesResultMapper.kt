/*
 * Turns a remove-codes result into a SubscriptionCodeStatus: success if at least one code was
 * removed, otherwise failure with UNKNOWN. A partial removal of two out of four codes still
 * reports success.
 */
package com.raltalor.purple.android.app.purple.web.store

import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager
import io.reactivex.functions.Function

internal object RemoveCodesResultMapper : Function<SubscriptionCodesManager.SubscriptionCodesRemoveResult, SubscriptionCodeStatus> {

    override fun apply(t: SubscriptionCodesManager.SubscriptionCodesRemoveResult): SubscriptionCodeStatus {
        return if (t.removedCodes.isNotEmpty()) {
            SubscriptionCodeStatus(true)
        } else {
            SubscriptionCodeStatus(false, "UNKNOWN")
        }
    }
}

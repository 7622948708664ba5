/*
 * Turns an add-codes result into a SubscriptionCodeStatus: success if at least one code was added,
 * otherwise failure with UNKNOWN. With one of three codes added, it reports success.
 */
package com.raltalor.purple.android.app.purple.web.store

import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager
import io.reactivex.functions.Function

internal object AddCodesResultMapper : Function<SubscriptionCodesManager.SubscriptionCodesAddResult, SubscriptionCodeStatus> {

    override fun apply(t: SubscriptionCodesManager.SubscriptionCodesAddResult): SubscriptionCodeStatus {
        return if (t.addedCodes.isNotEmpty()) {
            SubscriptionCodeStatus(true)
        } else {
            SubscriptionCodeStatus(false, "UNKNOWN")
        }
    }
}

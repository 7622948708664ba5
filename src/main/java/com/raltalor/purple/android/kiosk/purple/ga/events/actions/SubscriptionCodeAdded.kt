package com.raltalor.purple.android.kiosk.purple.ga.events.actions

import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction

/**
 * Tracked when a subscription code was stored.
 */
class SubscriptionCodeAdded(code: String) : TrackingAction("subscription_code_added") {
    init {
        // The code itself is sent, under the same key that removal uses.
        putParameter("code", code)
    }
}

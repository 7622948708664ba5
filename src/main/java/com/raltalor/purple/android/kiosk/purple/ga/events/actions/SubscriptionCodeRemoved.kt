package com.raltalor.purple.android.kiosk.purple.ga.events.actions

import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction

/**
 * Tracked when a subscription code was removed.
 */
class SubscriptionCodeRemoved(code: String) : TrackingAction("subscription_code_removed") {
    init {
        // Same key as SubscriptionCodeAdded, so an added code and its removal pair up.
        putParameter("code", code)
    }
}

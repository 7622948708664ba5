/*
 * Checks that KioskTrackingAdapter forwards each of its four kiosk tracking calls to the matching
 * TrackingManager method. A named boolean goes to a user attribute, an event to a view event, an
 * action to an action event, and an item to a purchase event.
 */
package com.raltalor.purple.android.app.purple.kiosk

import android.net.Uri
import com.raltalor.purple.android.app.tracking.TrackingManager
import com.raltalor.purple.android.app.tracking.TrackingService
import com.raltalor.purple.android.app.tracking.action.ActionEvent
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.app.tracking.view.ViewEvent
import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent
import com.raltalor.purple.android.kioskapi.tracking.item.TrackingItem
import org.junit.Assert.assertEquals
import org.junit.Test

class KioskTrackingAdapterTest {

    @Test
    fun forwardsEachKioskCallToTheTrackingManager() {
        // All calls land in one list, so the assertion checks both their order and that the
        // objects reaching the tracking manager equal those passed to the adapter.
        val calls = mutableListOf<Any>()
        val adapter = KioskTrackingAdapter(object : TrackingManager {
            override fun trackActionEvent(actionEvent: ActionEvent) { calls += "action" to actionEvent }
            override fun trackViewEvent(viewEvent: ViewEvent) { calls += "view" to viewEvent }
            override fun trackPurchaseEvent(purchaseEvent: PurchaseEvent) { calls += "purchase" to purchaseEvent }
            override fun setUserAttribute(key: String, value: Boolean) { calls += key to value }
            override fun getTrackingServices() = emptyList<TrackingService>()
            override fun hasTrackingServices() = false
            override fun handleDeepLink(uri: Uri) {}
        })
        val event = TrackingEvent("screen")
        val action = TrackingAction("browse")
        val item = TrackingItem("issue")

        adapter.trackView("HAS_ACTIVE_SUBSCRIPTION", true)
        adapter.trackEvent(event)
        adapter.trackAction(action)
        adapter.trackItem(item)

        assertEquals(listOf("HAS_ACTIVE_SUBSCRIPTION" to true, "view" to event, "action" to action, "purchase" to item), calls)
    }
}

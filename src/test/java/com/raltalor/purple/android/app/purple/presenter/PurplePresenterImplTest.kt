/*
 * Checks two parts of the reader: PurplePresenterImpl's navigation, and PresenterTrackingAdapter's
 * forwarding to a TrackingManager. The first test creates the reader activity from its own intent
 * without running its lifecycle, gives the presenter only that activity, and reads the intents it
 * starts from Robolectric's record of started activities. The second test uses a TrackingManager
 * that records which method each call reaches, in order.
 */
package com.raltalor.purple.android.app.purple.presenter

import android.content.Intent
import android.net.Uri
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.purple.bookmarks.Bookmark
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.tracking.TrackingManager
import com.raltalor.purple.android.app.tracking.TrackingService
import com.raltalor.purple.android.app.tracking.action.ActionEvent
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.app.tracking.view.ViewEvent
import com.raltalor.purple.android.component.tracking.PresenterAction
import com.raltalor.purple.android.component.tracking.PresenterEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The reader activity's ways out: to a bookmark in a new reader, back to the kiosk; its tracking. */
@RunWith(RobolectricTestRunner::class)
class PurplePresenterImplTest {

    @Test
    fun aBookmarkOpensInANewReaderAndTheKioskIsBroughtBack() {
        // An intent for a reader of issue cg-spring with a fade transition.
        val intent = PurplePresenterActivity.createIntent(RuntimeEnvironment.getApplication(), listOf("cg-spring"), null, TransitionType.FADE)
        // get() without setup() creates the activity object but runs none of its lifecycle
        // callbacks.
        val activity = Robolectric.buildActivity(PurplePresenterActivity::class.java, intent).get()
        // Only the activity is given; every other dependency is null.
        val presenter = PurplePresenterImpl(activity, null, null, null, null, null, null, null, null, null, null, null, null)

        // Opening a bookmark starts a new reader for the bookmark's issue and page, carries the
        // bookmark itself as an extra, and finishes this reader.
        presenter.openBookmark(Bookmark(issueId = "dn-2024-01", pageId = "dn-2024-01-main-city"))
        // nextStartedActivity removes the oldest recorded intent, so the later call returns the
        // kiosk intent.
        val reader = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("dn-2024-01"), reader.getStringArrayListExtra(PurplePresenterActivity.EXTRA_ISSUE_IDS))
        assertEquals("dn-2024-01-main-city", reader.getStringExtra(PurplePresenterActivity.EXTRA_PAGE_ID))
        assertEquals("dn-2024-01", reader.getParcelableExtra<Bookmark>("EXTRA_BOOKMARK")!!.issueId)
        assertTrue(activity.isFinishing)

        presenter.showKiosk()
        val kiosk = shadowOf(activity).nextStartedActivity
        assertEquals(PurpleKioskActivity::class.java.name, kiosk.component!!.className)
        // Masking with both flags ignores any other flags the intent carries and requires both of
        // these to be set.
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        assertEquals(flags, kiosk.flags and flags)
    }

    @Test
    fun presenterEventsAndActionsReachTheTrackingManager() {
        val calls = mutableListOf<Any>()
        // Only trackActionEvent and trackViewEvent record calls; the other members do nothing.
        val tracking = PresenterTrackingAdapter(object : TrackingManager {
            override fun trackActionEvent(actionEvent: ActionEvent) { calls += "action" to actionEvent }
            override fun trackViewEvent(viewEvent: ViewEvent) { calls += "view" to viewEvent }
            override fun trackPurchaseEvent(purchaseEvent: PurchaseEvent) {}
            override fun setUserAttribute(key: String, value: Boolean) {}
            override fun getTrackingServices() = emptyList<TrackingService>()
            override fun hasTrackingServices() = false
            override fun handleDeepLink(uri: Uri) {}
        })
        val event = PresenterEvent("IssueViewed")
        val action = PresenterAction("IssueShared")
        tracking.trackEvent(event)
        tracking.trackAction(action)
        // An event reaches trackViewEvent and an action reaches trackActionEvent, each with a
        // value equal to the one passed, in call order.
        assertEquals(listOf("view" to event, "action" to action), calls)
    }
}

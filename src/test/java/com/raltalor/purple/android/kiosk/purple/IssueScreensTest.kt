/*
 * Drives the issue detail and purchase screens inside PurpleKioskActivity, against one stub
 * started for the whole class. start waits for app startup and builds a fresh activity for each
 * test. The tests reach a screen through kiosk.showFragment or by tapping a kiosk card, then poll
 * with idleUntil because content and prices arrive asynchronously. texts walks the visible view
 * tree to collect displayed strings, so assertions can look for labels without knowing which view
 * holds them. The purchase test listens to the purchase manager for failures and checks that a
 * failed buy leaves the issue unpaid.
 */
package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.AppStart.Companion.screenshot
import com.raltalor.purple.android.AppStart.Companion.idleUntil
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import java.io.File
import org.junit.BeforeClass
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The kiosk's issue detail and purchase screens in the kiosk activity, over the stub kiosk. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IssueScreensTest {

    private lateinit var kiosk: PurpleKioskContext
    /**
     * Replaced in every test by start, so no view state carries over between tests.
     */
    private lateinit var activity: PurpleKioskActivity

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        kiosk = app.kioskContext as PurpleKioskContext
        activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
    }

    @Test
    fun theDetailScreenShowsTheIssueAndTheSubscriptionsOfItsPublication() {
        // The detail screen is opened by issue id alone.
        kiosk.showFragment(IssueDetailFragment.newInstanceForIssue("dn-2024-03"))
        // Waits for both the title and the subscription offers, since they can appear at different
        // times.
        idleUntil { texts().contains("March 2024") && texts().any { it.contains("subscribe for") } }
        screenshot(activity.window.decorView, "target/issue-detail.png")
        val screen = activity.window.decorView
        assertEquals("Daily News", screen.findViewById<TextView>(ViewIds.overview_publication).text.toString())
        assertEquals("Spring is coming", screen.findViewById<TextView>(ViewIds.overview_description).text.toString())
        // Compared as a set because the two offers' order is not asserted.
        assertEquals(setOf("Daily News: subscribe for 6,99 €", "Daily News: subscribe for 59,99 €"), texts().filter { it.contains("subscribe") }.toSet())
        // Entitlement is on and nobody is signed in: the login pane shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(ViewIds.entitlement_container).visibility)
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    fun thePurchaseScreenOffersTheIssueAndABuyThroughTheStoreStandInLeavesItUnpaidAndSaysSo() {
        // Each failure is recorded as a product id, which may be null, paired with the reported
        // reason.
        val failures = mutableListOf<Pair<String?, FailureReason>>()
        // The listener is added before any tap, so a failure reported during the buy is not
        // missed.
        kiosk.purchaseManager.addListener(object : KioskPurchasesManager.Listener {
            override fun onPurchaseFailed(productId: String?, reason: FailureReason) {
                failures += productId to reason
            }
        })
        // The March 2024 card's price leads to the issue's purchase screen.
        val price = { AppStart.card(activity, "March 2024")?.findViewById<Button>(ViewIds.button) }
        // The card's main button shows March's price once prices have loaded; the tap before that
        // would not lead to the purchase screen.
        idleUntil { price()?.text?.toString() == "2,99 €" }
        price()!!.performClick()
        val screen = activity.window.decorView
        // Looked up again on each call, because the purchase screen is built after the tap.
        val button = { screen.findViewById<View>(ViewIds.issueInfo).findViewById<Button>(ViewIds.button) }
        // The order of the && terms matters: button() runs only after issueInfo is found, since
        // calling findViewById on a missing view would throw.
        idleUntil { texts().contains("March 2024") && screen.findViewById<View>(ViewIds.issueInfo) != null && button().text.toString() == "2,99 €" && texts().contains("Daily News: subscribe for 6,99 €") }
        screenshot(screen, "target/issue-purchase.png")
        assertEquals("Daily News", screen.findViewById<View>(ViewIds.issueInfo).findViewById<TextView>(ViewIds.subtitle).text.toString())

        button().performClick()
        // Waits for the listener call rather than for the toast, so the recorded pair is complete
        // before it is compared.
        idleUntil { failures.isNotEmpty() }
        // Exactly one failure, naming March's product id with reason CANCELLED.
        assertEquals(listOf<Pair<String?, FailureReason>>("com.raltalor.demo.dailynews.2024_03" to FailureReason.CANCELLED), failures)
        assertEquals("The purchase could not be completed.", ShadowToast.getTextOfLatestToast())
        val issue = kiosk.kioskManager.getIssue("dn-2024-03").blockingGet()
        assertFalse(kiosk.purchaseManager.isEntitlementValid(issue))
        // Still unpaid: the card still offers the issue at its price.
        assertEquals("2,99 €", button().text.toString())
        assertTrue(button().isEnabled)
    }

    /**
     * A view that is not VISIBLE gives nothing, and neither does anything under it. A TextView,
     * which includes Button, gives its own text, and a ViewGroup is walked depth-first in child
     * order. For example, a visible button labelled 2,99 € inside a visible group yields that
     * string.
     */
    private fun texts(view: View = activity.window.decorView): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}

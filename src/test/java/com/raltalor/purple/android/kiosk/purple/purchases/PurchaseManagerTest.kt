/*
 * Tests the kiosk's purchase manager in the started app, over the billing manager's test purchases
 * and the stub's licence server. Before each test, start() waits for startup, takes the kiosk
 * context and registers a listener that writes each failed, subscribed or unsubscribed callback
 * into events as text, so tests compare plain string lists. The tests cover a cancelled issue
 * purchase, store prices, purchases rebuilt by a kiosk load, a subscription code the server
 * refuses, and removing one of two stored codes while offline.
 */
package com.raltalor.purple.android.kiosk.purple.purchases

import com.raltalor.purple.android.AppStart.Companion.idleUntil
import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.core.purchases.SubscriptionState
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice
import com.raltalor.purple.android.kiosk.purple.billing.PurchaseType
import com.raltalor.purple.android.kiosk.purple.purchases.SubscriptionCheckerException.SubscriptionCheckerForbiddenException
import org.junit.BeforeClass
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The kiosk's purchases in the started app, over the billing stand-in and the stub's licence server. */
@RunWith(RobolectricTestRunner::class)
class PurchaseManagerTest {

    private lateinit var kiosk: PurpleKioskContext
    /**
     * JUnit builds a new instance for each test, so this list starts empty in each one.
     */
    private val events = mutableListOf<String>()

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        kiosk = app.kioskContext as PurpleKioskContext
        // The listener is registered before any test acts, so no callback is missed.
        kiosk.purchaseManager.addListener(object : KioskPurchasesManager.Listener {
            override fun onPurchaseFailed(productId: String, reason: FailureReason) {
                // Written as failed, product id, reason; the first test matches exactly this text.
                events += "failed $productId $reason"
            }

            override fun onSubscribed() {
                events += "subscribed"
            }

            override fun onUnsubscribed() {
                events += "unsubscribed"
            }
        })
    }

    @Test
    fun buyingAnIssueEndsUnpaidAndTheListenersHearIt() {
        // The activity is built but not set up; it only hosts the purchase flow.
        kiosk.purchaseManager.purchase(Robolectric.buildActivity(Activity::class.java).get(), MARCH)

        // Waits for the first event, then requires it to be the only one: a single cancelled
        // failure and no subscription event.
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("failed $MARCH CANCELLED"), events)
        assertFalse(kiosk.purchaseManager.isPurchased(MARCH))
    }

    @Test
    fun pricesComeFromTheStoreAndOnlyForItsProducts() {
        // blockingGet waits for the store; an id the store does not know is left out of the map,
        // not mapped to an empty price.
        val prices = kiosk.purchaseManager.loadPurchaseDetailsAsync(listOf(MARCH, "unknown")).blockingGet()

        // A price holds product id, amount, currency code and the formatted text.
        assertEquals(mapOf(MARCH to ProductPrice(MARCH, 2.99, "EUR", "2,99 €")), prices)
        // The formatted text is returned for a known product, and the second argument for any
        // other.
        assertEquals("2,99 €", kiosk.purchaseManager.getLocalizedPrice(MARCH, "-"))
        assertEquals("-", kiosk.purchaseManager.getLocalizedPrice("unknown", "-"))
    }

    @Test
    fun aKioskUpdateRebuildsThePurchasesAndTheLicenceServerRefusesTheSubscriptionReceipt() {
        // The test purchases are added before loadKiosk, so the rebuild takes them in.
        kiosk.billingManager.addTestPurchase(MARCH, PurchaseType.SINGLE_PURCHASE)
        kiosk.billingManager.addTestPurchase(MONTHLY, PurchaseType.SUBSCRIPTION)

        kiosk.loadKiosk()

        // All issues of all publications, keyed by id.
        val issues = kiosk.catalogRepository.catalog.blockingGet().publications.flatMap { it.issues }.associateBy { it.id }
        val purchases = kiosk.purchaseManager
        assertTrue(purchases.isPurchased(MARCH))
        assertEquals(SubscriptionState.Active, purchases.getSubscriptionStateFor(issues.getValue("dn-2024-03")))
        // The subscription receipt must have gone to the licence server as a GET on /subscription
        // naming the monthly product.
        assertTrue(AppStart.stub.requests().any { it.startsWith("GET /subscription?") && "productId=$MONTHLY" in it })
        // February gets no state at all, not an inactive one, and no valid entitlement.
        assertNull(purchases.getSubscriptionStateFor(issues.getValue("dn-2024-02")))
        assertFalse(purchases.isEntitlementValid(issues.getValue("dn-2024-02")))
    }

    @Test
    fun theLicenceServerRefusesASubscriptionCodeAndItIsNotKept() {
        // test() subscribes a TestObserver that records the check's result or error.
        val result = kiosk.purchaseManager.checkCodesOnline(setOf("SPRING24")).test()

        // Both the check's end and the listener's event are awaited, as they may come in either
        // order.
        idleUntil { result.isTerminated && events.isNotEmpty() }
        result.assertError(SubscriptionCheckerForbiddenException::class.java)
        // The refused code is not stored, and the listeners hear exactly one unsubscribed event.
        assertTrue(kiosk.purchaseManager.subscriptionCodes.isEmpty())
        assertEquals(listOf("unsubscribed"), events)
    }

    @Test
    fun removingOneOfTwoStoredCodesReportsTheOtherAsRemainingAndTellsTheCodesSubscribers() {
        val purchases = kiosk.purchaseManager
        // Two codes are written as a JSON array under the older preference key, and
        // migrateLegacyCodes takes them into the manager.
        kiosk.preferences.putString("kiosk_subscription_codes", "[\"SPRING24\",\"SUMMER24\"]")
        purchases.migrateLegacyCodes()
        // Subscribed before the check, so the codes event it causes is recorded.
        val codeEvents = purchases.observeEvents().test()
        // Offline, the remaining code is checked against the licence server's last answer.
        kiosk.preferences.putString("subsubscriptionCode", "{\"activeIds\":[],\"inactiveIds\":[]}")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        try {
            val result = purchases.checkSubscriptionCodes(setOf("SPRING24")).test()

            // Done when the check has ended and two events have arrived.
            idleUntil { result.isTerminated && events.size == 2 }
            // Removing SPRING24 leaves SUMMER24 as the only remaining code.
            assertEquals(setOf("SUMMER24"), result.values().single().remainingCodes)
            assertEquals(listOf("subscribed", "subscribed"), events)
            // The codes subscribers get exactly one event.
            assertEquals(1, codeEvents.valueCount())
        } finally {
            // The network is restored even when an assertion fails.
            shadowOf(connectivity).setActiveNetworkInfo(network)
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
        /**
         * Store product ids: the March 2024 issue and the monthly subscription.
         */
        private const val MARCH = "com.raltalor.demo.dailynews.2024_03"
        private const val MONTHLY = "com.raltalor.demo.dailynews.monthly"
    }
}

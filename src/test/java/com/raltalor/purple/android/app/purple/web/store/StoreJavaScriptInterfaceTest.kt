/*
 * Calls the store bridge that the app's web view registers, the same object a page reaches as
 * `_store`, and reads each answer from the last script the shadowed web view evaluated. Each call
 * passes a promise id and a JSON argument, and each test waits for a script naming that id before
 * checking it, so calls made in sequence are checked one at a time. The stub server runs once for
 * the whole class and answers the app's backend requests.
 */
package com.raltalor.purple.android.app.purple.web.store

import android.app.Activity
import android.os.Looper
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.web.PurpleWebView
import org.junit.BeforeClass
import org.junit.AfterClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The kiosk's store bridge on the app's web view, called as a page calls `_store`. */
@RunWith(RobolectricTestRunner::class)
class StoreJavaScriptInterfaceTest {

    private lateinit var webView: PurpleWebView
    private lateinit var store: StoreJavaScriptInterface

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        // The app's startup must finish first so that its kiosk context exists when it is handed
        // to the web view.
        AppStart.awaitStartup(app)
        webView = PurpleWebView(Robolectric.buildActivity(Activity::class.java).setup().get())
        webView.setKioskContext(app.kioskContext)
        // The bridge is taken from the interfaces the web view registered, so the test drives the
        // same instance a page would.
        store = shadowOf(webView).getJavascriptInterface(PurpleWebView.STORE_BRIDGE) as StoreJavaScriptInterface
    }

    @After
    fun stop() {
        webView.destroy()
    }

    /** The script the bridge last ran in the page, once it has answered the call [id]. */
    private fun answer(id: String): String {
        // Polls for up to 10 s, running the main looper every 20 ms, until the last script
        // contains `("<id>"`, which is the id as the first argument of a resolve or reject call;
        // on timeout it returns whatever ran last and the assertion then fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(webView).lastEvaluatedJavascript?.contains("(\"$id\"") != true && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun aPurchaseEndsUnpaidAndThePromiseIsRejectedAsCancelled() {
        store.purchase("p1", """{"productId":"$MARCH"}""")

        val answer = answer("p1")
        // Only the start is checked, because the rest of the error object is not fixed by this
        // test.
        assertTrue(answer, answer.startsWith("""PurpleBridge.rejectPromise("p1", {"code":"CANCELLED""""))
    }

    @Test
    fun pricesResolveForTheStoresProducts() {
        store.getPrices("p2", """{"productIds":["$MARCH"]}""")

        assertEquals(
            """PurpleBridge.resolvePromise("p2", {"prices":[{"productId":"$MARCH","priceString":"2,99 €","price":2.99,"currencyCode":"EUR"}]})""",
            answer("p2")
        )
    }

    @Test
    fun aCodeTheServerRefusesIsNotStoredAndSubscribingEndsUnpaid() {
        store.addSubscriptionCode("c1", """{"code":"abc1"}""")
        // The server refuses the code, so the later listing is empty and removing that code
        // reports it as unknown.
        assertEquals("""PurpleBridge.rejectPromise("c1", {"code":"UNKNOWN","message":"Access denied"})""", answer("c1"))

        store.getSubscriptionCodes("c2")
        assertEquals("""PurpleBridge.resolvePromise("c2", {"codes":[]})""", answer("c2"))

        store.removeSubscriptionCode("c3", """{"code":"abc1"}""")
        assertEquals("""PurpleBridge.rejectPromise("c3", {"code":"UNKNOWN_CODE","message":null})""", answer("c3"))

        store.subscribe("c4", """{"productId":"com.raltalor.demo.dailynews.monthly"}""")
        assertTrue(answer("c4").startsWith("""PurpleBridge.rejectPromise("c4", {"code":"CANCELLED""""))
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
        private const val MARCH = "com.raltalor.demo.dailynews.2024_03"
    }
}

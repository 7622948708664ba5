package com.raltalor.purple.android.app.purple.web.jsbridge

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.web.PurpleWebView
import com.raltalor.purple.stub.StubServer
import org.json.JSONArray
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

/** The kiosk's storefront bridge on the app's web view, called as a page calls `_storefront`. */
@RunWith(RobolectricTestRunner::class)
class StorefrontJavaScriptInterfaceTest {

    private lateinit var stub: StubServer
    private lateinit var app: PurpleApplication
    private lateinit var webView: PurpleWebView
    private lateinit var storefront: StorefrontJavaScriptInterface

    @Before
    fun start() {
        stub = StubServer.start()
        app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Shown, as a page's web view is: some answers are posted to the view.
        webView = PurpleWebView(activity).also(activity::setContentView)
        webView.setKioskContext(app.kioskContext)
        storefront = shadowOf(webView).getJavascriptInterface(PurpleWebView.STOREFRONT_BRIDGE) as StorefrontJavaScriptInterface
    }

    @After
    fun stop() {
        webView.destroy()
        stub.stop()
    }

    /** The script the bridge ran in the page to answer [callbackId]. */
    private fun answer(callbackId: String): String {
        AppStart.idleUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("\"$callbackId\"") == true }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /** The value a promise was resolved with. */
    private fun resolved(callbackId: String): String {
        val answer = answer(callbackId)
        val prefix = "PurpleBridge.resolvePromise(\"$callbackId\", "
        assertTrue(answer, answer.startsWith(prefix))
        return answer.removePrefix(prefix).removeSuffix(")")
    }

    private fun JSONArray.strings(key: String) = (0 until length()).map { getJSONObject(it).getString(key) }

    @Test
    fun aPublicationsIssuesAreThoseTheUserMaySee() {
        storefront.getIssues("s1", "daily-news")

        // The January issue is had only through a subscription, which the user does not hold.
        assertEquals(setOf("dn-2024-03", "dn-2024-02"), JSONArray(resolved("s1")).strings("id").toSet())
    }

    @Test
    fun aPreviewIsAnsweredAsItsIssueAndAnUnknownIdAsNull() {
        storefront.getIssueById("s2", "dn-2024-03-preview")
        assertTrue(resolved("s2").contains(""""id":"dn-2024-03""""))

        storefront.getIssueById("s3", "nope")
        assertEquals("null", resolved("s3"))
    }

    @Test
    fun issueStatesSkipUnknownIds() {
        storefront.getIssueStates("s4", arrayOf("cg-summer", "nope", "dn-2024-03"))

        val states = JSONArray(resolved("s4"))
        assertEquals(listOf("cg-summer", "dn-2024-03"), states.strings("issueId"))
        assertEquals(listOf("FREE", "NONE"), states.strings("state"))
    }

    @Test
    fun subscriptionsNameTheirPublicationsAndState() {
        storefront.getSubscriptions("s5")

        val subscriptions = JSONArray(resolved("s5"))
        assertEquals(listOf("com.raltalor.demo.dailynews.monthly", "com.raltalor.demo.dailynews.yearly"), subscriptions.strings("productId"))
        assertEquals("NONE", subscriptions.getJSONObject(0).getString("state"))
        assertEquals("[\"daily-news\"]", subscriptions.getJSONObject(0).getJSONArray("publicationIds").toString())
    }

    @Test
    fun aStorefrontUpdateResolvesWhenTheKioskIsSynced() {
        storefront.updateStorefront("s6")

        assertEquals("{ \"success\": true }", resolved("s6"))
    }

    @Test
    fun offlineAStorefrontUpdateIsRejected() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)

        storefront.updateStorefront("s7")

        assertEquals("""PurpleBridge.rejectPromise("s7", { "success": false, "error_code": "OFFLINE" })""", answer("s7"))
    }
}

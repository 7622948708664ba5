/*
 * Each test waits for startup, shows a PurpleWebView tied to the kiosk context in an activity and
 * takes the storefront bridge the view registered, then calls bridge methods directly. Answers and
 * events come back as scripts evaluated in the view. script() idles until the last script matches
 * a predicate, answer() waits for a callback id, resolved() strips the resolvePromise wrapper to
 * leave the JSON value, and event() waits for a dispatched issue-state event. To prove that
 * nothing was sent, a test evaluates a marker script and asserts it is still the last one after
 * the work settles. Installs are followed through the content manager, and tearDown deletes
 * downloads so each test starts with nothing installed.
 */
package com.raltalor.purple.android.app.purple.web.jsbridge

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.web.PurpleWebView
import com.raltalor.purple.android.content.PackageInstallState
import com.raltalor.purple.android.issues.IssueState
import com.raltalor.purple.android.kiosk.purple.KioskSyncState
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.stub.PackageEndpoints
import com.raltalor.purple.stub.StubServer
import java.net.URL
import org.json.JSONArray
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The kiosk's storefront bridge on the app's web view, called as a page calls `_storefront`. */
@RunWith(RobolectricTestRunner::class)
class StorefrontJavaScriptInterfaceTest {

    private lateinit var app: PurpleApplication
    private lateinit var webView: PurpleWebView
    private lateinit var storefront: StorefrontJavaScriptInterface

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Shown, as a page's web view is: some answers are posted to the view.
        webView = PurpleWebView(activity).also(activity::setContentView)
        // Ties the view to the app's kiosk context before the bridge is taken from it.
        webView.setKioskContext(app.kioskContext)
        storefront = shadowOf(webView).getJavascriptInterface(PurpleWebView.STOREFRONT_BRIDGE) as StorefrontJavaScriptInterface
    }

    @After
    fun stop() {
        val kiosk = app.kioskContext as PurpleKioskContext
        // Removes what the test downloaded, so installs do not carry over into the next test.
        AppStart.deleteDownloads(kiosk)
        webView.destroy()
    }

    /** The script the bridge last ran in the page, once it is one that [wanted] matches. */
    private fun script(timeoutMillis: Long = 10_000, wanted: (String) -> Boolean): String {
        // Only the latest script is checked, so a match that is followed by another script before
        // a check is missed.
        AppStart.idleUntil(timeoutMillis) { shadowOf(webView).lastEvaluatedJavascript?.let(wanted) == true }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /** The script the bridge ran in the page to answer [callbackId]. */
    private fun answer(callbackId: String) = script { it.contains("\"$callbackId\"") }

    /** The storefront event [name] the bridge sent to the page for [issueId] in [state]. */
    private fun event(name: String, issueId: String, state: String) = script(20_000) {
        // Matches the event name, the issue id and the state all together.
        it.startsWith("PurpleBridge.dispatchEvent(\"$name\"") && it.contains(""""issueId":"$issueId"""") && it.contains(""""state":"$state"""")
    }

    /**
     * True only when the content manager lists contentId with the install state COMPLETE.
     */
    private fun installed(contentId: String) = (app.kioskContext as PurpleKioskContext).contentManagerProvider.get()
        .getAllPackages().any { it.id == contentId && it.installState == PackageInstallState.COMPLETE }

    /** The value a promise was resolved with. */
    private fun resolved(callbackId: String): String {
        val answer = answer(callbackId)
        val prefix = "PurpleBridge.resolvePromise(\"$callbackId\", "
        assertTrue(answer, answer.startsWith(prefix))
        // For example, PurpleBridge.resolvePromise("s3", null) leaves null.
        return answer.removePrefix(prefix).removeSuffix(")")
    }

    /**
     * Collects key from each object in the array, in array order.
     */
    private fun JSONArray.strings(key: String) = (0 until length()).map { getJSONObject(it).getString(key) }

    @Test
    fun aPublicationsIssuesAreThoseTheUserMaySee() {
        storefront.getIssues("s1", "daily-news")

        // The January issue is had only through a subscription, which the user does not hold.
        assertEquals(setOf("dn-2024-03", "dn-2024-02"), JSONArray(resolved("s1")).strings("id").toSet())
    }

    @Test
    fun aPreviewIsAnsweredAsItsIssueAndAnUnknownIdAsNull() {
        // A preview id resolves to the issue it previews.
        storefront.getIssueById("s2", "dn-2024-03-preview")
        assertTrue(resolved("s2").contains(""""id":"dn-2024-03""""))

        storefront.getIssueById("s3", "nope")
        // An unknown id resolves to the literal text null.
        assertEquals("null", resolved("s3"))
    }

    @Test
    fun issueStatesSkipUnknownIds() {
        // The unknown id in the middle is dropped, and the rest keep their order.
        storefront.getIssueStates("s4", arrayOf("cg-summer", "nope", "dn-2024-03"))

        val states = JSONArray(resolved("s4"))
        assertEquals(listOf("cg-summer", "dn-2024-03"), states.strings("issueId"))
        assertEquals(listOf("FREE", "NONE"), states.strings("state"))
    }

    @Test
    fun subscriptionsNameTheirPublicationsAndState() {
        storefront.getSubscriptions("s5")

        val subscriptions = JSONArray(resolved("s5"))
        // The store keeps no order among a publication's subscriptions.
        assertEquals(setOf("com.raltalor.demo.dailynews.monthly", "com.raltalor.demo.dailynews.yearly"), subscriptions.strings("productId").toSet())
        // Only the first entry's state and publicationIds are checked, whichever subscription it
        // is, so both subscriptions must share them.
        assertEquals("NONE", subscriptions.getJSONObject(0).getString("state"))
        assertEquals("[\"daily-news\"]", subscriptions.getJSONObject(0).getJSONArray("publicationIds").toString())
    }

    @Test
    fun aStorefrontUpdateResolvesWhenTheKioskIsSynced() {
        storefront.updateStorefront("s6")

        // The exact text the bridge writes, spaces included.
        assertEquals("{ \"success\": true }", resolved("s6"))
    }

    @Test
    fun offlineAStorefrontUpdateIsRejected() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the device counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        storefront.updateStorefront("s7")

        assertEquals("""PurpleBridge.rejectPromise("s7", { "success": false, "error_code": "OFFLINE" })""", answer("s7"))
    }

    @Test
    fun publicationsAndCategoriesAreTheKiosks() {
        storefront.getPublications("s8")
        assertEquals(setOf("daily-news", "city-guide"), JSONArray(resolved("s8")).strings("id").toSet())

        storefront.getCategories("s9")
        assertEquals(setOf("news", "travel"), JSONArray(resolved("s9")).strings("id").toSet())
    }

    @Test
    fun whileThePageListensItHearsOfIssueStatesAndAFreeIssueDownloadsAndIsDeleted() {
        // While the page listens, each state change of the download is dispatched to it, up to
        // COMPLETELY_INSTALLED.
        storefront.hasIssueStateListeners(true)
        storefront.startDownload("cg-summer")
        event("storefront.issueState", "cg-summer", "COMPLETELY_INSTALLED")

        storefront.hasIssueStateListeners(false)
        // A marker script: any event sent during the next download would replace it as the last
        // script.
        webView.evaluateJavascript("nothing heard", null)
        storefront.startDownload("cg-spring")
        AppStart.idleUntil(20_000) { installed("cg-spring") }
        // The sleep and the idle let late posts arrive before the marker is checked.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("nothing heard", shadowOf(webView).lastEvaluatedJavascript)

        storefront.deleteIssue("s10", "cg-summer")
        // After deletion the issue is FREE again with progress 0. substringAfter drops everything
        // up to the first brace.
        assertEquals(""""issueId":"cg-summer","progress":0,"state":"FREE","updateAvailable":false}""", resolved("s10").substringAfter("{"))
        assertTrue(!installed("cg-summer"))
    }

    @Test
    fun aPausedPageHearsAnIssueStateOnceAndAClosedPageNoDownload() {
        val scripts = mutableListOf<String>()
        // A WebView that records each script instead of running it, so the test can count what the
        // bridge sends.
        val page = object : WebView(webView.context) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { scripts += script }
        }
        val kiosk = app.kioskContext as PurpleKioskContext
        val bridge = StorefrontJavaScriptInterface(page, kiosk, kiosk.kioskManager, kiosk.purchaseManager, kiosk.getIssueContentManager(),
            null, kiosk.entitlementManager, kiosk.storeRepository, kiosk.catalogRepository)
        // Listening, then pausing, then listening again. One issue-state change is sent
        // afterwards, and it must produce exactly one script.
        bridge.hasIssueStateListeners(true)
        bridge.onPause()
        bridge.hasIssueStateListeners(true)
        // Sent by hand, going from an empty state to 40 percent progress.
        bridge.onIssueStateChanged("cg-summer", IssueState(), IssueState(progressPercent = 40))
        AppStart.idleUntil { scripts.isNotEmpty() }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep and the idle above give a second script time to appear before the count is
        // taken.
        assertEquals(1, scripts.size)

        // After onDestroy, a real download started through the other bridge must send this page
        // nothing.
        bridge.onDestroy()
        scripts.clear()
        storefront.startDownload("cg-spring")
        AppStart.idleUntil(20_000) { installed("cg-spring") }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), scripts)
    }

    @Test
    fun aQueuedDownloadIsPaused() {
        // cg-summer's archive is held back, so cg-spring's download waits in the queue; then it is
        // served (the class's later tests download it).
        val held = CountDownLatch(1)
        // The route blocks on the latch for up to 20 seconds, then answers with bytes fetched from
        // the stub's promo path as a range response.
        AppStart.stub.route("/packages/purple-demo/cg-summer-main/") {
            held.await(20, TimeUnit.SECONDS)
            PackageEndpoints.sendRange(it, URL("http://127.0.0.1:${StubServer.DEFAULT_PORT}/promo/purple-demo/cg-summer-main/1").readBytes())
        }
        storefront.hasIssueStateListeners(true)
        // The number of requests so far, so that only later requests are searched.
        val requests = AppStart.stub.requests().size
        storefront.startDownload("cg-summer")
        // Waits until the held archive has been requested, so cg-summer holds the download and
        // cg-spring waits behind it.
        AppStart.idleUntil { AppStart.stub.requests().drop(requests).any { it.contains("cg-summer-main") } }
        storefront.startDownload("cg-spring")
        event("storefront.issueState", "cg-spring", "QUEUED")

        storefront.pauseDownload("cg-spring")
        event("storefront.issueState", "cg-spring", "PAUSED")
        // Releases the held archive so the route's thread can finish.
        held.countDown()
    }

    @Test
    fun kioskUpdatesReachThePageOnlyWhileItListens() {
        val kioskManager = (app.kioskContext as PurpleKioskContext).kioskManager
        storefront.hasKioskUpdateListeners(true)
        kioskManager.refresh()
        // With listeners on, a refresh dispatches a full, successful update event.
        assertEquals("""PurpleBridge.dispatchEvent("storefront.update", {"type":"FULL","success":true})""", script { it.contains("storefront.update") })

        storefront.hasKioskUpdateListeners(false)
        webView.evaluateJavascript("nothing heard", null)
        // Subscribed before the second refresh. skip(1) drops the first state emitted on
        // subscribing, so only a later Success counts.
        val synced = kioskManager.observeSyncState().skip(1).filter { it is KioskSyncState.Success }.firstOrError().test()
        kioskManager.refresh()
        // Waits for that sync to finish before checking that the marker is still the last script.
        synced.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("nothing heard", shadowOf(webView).lastEvaluatedJavascript)
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}

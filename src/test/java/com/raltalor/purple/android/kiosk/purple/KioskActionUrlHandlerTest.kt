/*
 * Feeds action URLs to the kiosk's ActionUrlManager while PurpleKioskActivity runs, and checks
 * which screen, dialog or started activity each one leads to. handleActionUrl reports whether a
 * handler claimed the URL, so every call is asserted true or false before its effect is awaited.
 * screen reads the fragment in the activity's fragment container, and started activities are taken
 * from the activity's Robolectric shadow. The last test registers a second KioskActionUrlHandler
 * whose configuration turns OAuth on, then builds a new activity to show how the OAuth URL behaves
 * differently.
 */
package com.raltalor.purple.android.kiosk.purple

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.AppStart.Companion.idleUntil
import com.raltalor.purple.android.AppStart.Companion.screenshot
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.InAppBrowserActivity
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.WebViewFragment
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.kiosk.purple.channel.ChannelFragment
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementLoginFragment
import com.raltalor.purple.android.kiosk.purple.purchases.IssuePurchaseFragment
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The kiosk's action URLs, handed to the app's ActionUrlManager while the kiosk activity runs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskActionUrlHandlerTest {

    private lateinit var kiosk: PurpleKioskContext
    private lateinit var activity: PurpleKioskActivity
    /**
     * Kept so that the last test can build a configuration from the application's resources.
     */
    private lateinit var app: PurpleApplication

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        kiosk = app.kioskContext as PurpleKioskContext
        activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
    }

    /**
     * Returns true when some registered handler claimed the URL, false when none did.
     */
    private fun open(url: String) = kiosk.actionUrlManager.handleActionUrl(url)

    /**
     * Null until some fragment occupies the container.
     */
    private fun screen() = activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container)

    @Test
    fun channelPublicationPurchaseAndResourceUrlsOpenTheirScreens() {
        // City Guide is a channel publication: it opens in the channel screen.
        assertTrue(open("purple://kiosk/publication/city-guide/open"))
        idleUntil { screen() is ChannelFragment }
        screenshot(activity.window.decorView, "target/action-url-channel.png")
        // popBackStackImmediate removes the channel screen at once, which shows it was pushed on
        // the back stack and not put in place of the previous screen.
        activity.supportFragmentManager.popBackStackImmediate()
        assertFalse(screen() is ChannelFragment)

        // The feed URL also opens the channel screen.
        assertTrue(open("purple://kiosk/feed/open"))
        idleUntil { screen() is ChannelFragment }

        // The purchase URL takes the issue id from its path and opens the purchase screen.
        assertTrue(open("purple://kiosk/issue/dn-2024-03/purchase"))
        idleUntil { screen() is IssuePurchaseFragment }

        assertTrue(open("purple://app/resource/pages/about.html?title=About"))
        idleUntil { screen() is WebViewFragment }
        assertEquals("resource://dynamic/pages/about.html?title=About", screen()!!.requireArguments().getString("ARG_TARGET_URL"))

        // With display_mode=modal, the same resource starts InAppBrowserActivity instead of a
        // fragment; the start is read right away without idling.
        assertTrue(open("purple://app/resource/pages/about.html?display_mode=modal"))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(InAppBrowserActivity::class.java.name, browser.component!!.className)
    }

    @Test
    fun anIssueTheKioskCannotFindShowsTheErrorOrOpensItsFallback() {
        // This openIssue form with current and a page is not claimed by any handler.
        assertFalse(open("pkapp:action/openIssue/current/page/2"))

        // An unknown issue id is claimed anyway, and the kiosk answers with an error dialog.
        assertTrue(open("pkapp:action/openIssue/no-such-issue"))
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("This issue is not available.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Dismissed so it does not stay over the activity during the next step.
        dialog.dismiss()

        val fallback = "http://127.0.0.1:8089/web/page.html"
        // The fallback is URL-encoded into the query, so its own colon and slashes stay inside the
        // fallback_url parameter.
        assertTrue(open("purple://kiosk/issue/external/NO-SUCH/open?target=_blank&fallback_url=" + android.net.Uri.encode(fallback)))
        // For an external id the kiosk cannot find, the fallback URL is opened in a VIEW intent
        // started in a new task.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(fallback, browser.dataString)
        assertTrue(browser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun homeGoesToTheInitialScreenAndOpenIssueStartsTheReaderAtItsPage() {
        assertTrue(open("purple://kiosk/feed/open"))
        idleUntil { screen() is ChannelFragment }
        assertTrue(open("purple://app/home"))
        // The home URL goes back from the channel screen to the initial KioskIssuesFragment.
        idleUntil { screen() is KioskIssuesFragment }

        AppStart.download(kiosk, "cg-spring")
        // The issue is fetched so its contentId is known for the cleanup in finally.
        val issue = kiosk.downloadableIssueService.fetchIssueById("cg-spring").blockingGet()!!
        try {
            // page/alias:markets passes the part after alias: to the reader as its initial page
            // alias.
            assertTrue(open("pkapp:action/openIssue/cg-spring/page/alias:markets"))
            idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val reader = shadowOf(activity).nextStartedActivity
            assertEquals(PurplePresenterActivity::class.java.name, reader.component!!.className)
            assertEquals(listOf("cg-spring"), reader.getStringArrayListExtra(PurplePresenterActivity.EXTRA_ISSUE_IDS))
            assertEquals("markets", reader.getStringExtra("extra_initial_page_alias"))
        } finally {
            // Deletes only this package through the content manager provider.
            kiosk.contentManagerProvider.get().deletePackage(issue.contentId).blockingAwait()
        }
    }

    @Test
    fun openIssueOpensAFreeIssueNotYetDownloadedAndAPaidOneAsksToBeBought() {
        // A free issue is opened in the reader even though it has not been downloaded.
        assertTrue(open("pkapp:action/openIssue/cg-summer"))
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val reader = shadowOf(activity).nextStartedActivity
        assertEquals(PurplePresenterActivity::class.java.name, reader.component!!.className)
        assertEquals(listOf("cg-summer"), reader.getStringArrayListExtra(PurplePresenterActivity.EXTRA_ISSUE_IDS))

        // A paid issue shows PurchaseDialog under its class name as tag; the assert at the end
        // shows the reader was not started.
        assertTrue(open("pkapp:action/openIssue/dn-2024-03"))
        idleUntil { activity.supportFragmentManager.findFragmentByTag(PurchaseDialog::class.java.name) != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("This issue has to be bought before it can be read.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        screenshot(dialog.window!!.decorView, "target/action-url-purchase-dialog.png")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theLoginUrlOpensTheLoginScreenAndTheOauthUrlTheOauthLoginOnlyWhenItIsConfigured() {
        // The sample configuration has entitlement without OAuth: the login url opens the login
        // screen; the OAuth url is claimed and ignored.
        assertTrue(open("purple://kiosk/entitlement/login/open"))
        // With the sample configuration the login URL opens the login screen; the OAuth URL is
        // claimed but starts no activity.
        idleUntil { screen() is EntitlementLoginFragment }
        assertTrue(open("purple://kiosk/entitlement/oauth/login"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // An anonymous subclass that changes only isOauthLoginEnabled and keeps every other
        // setting from the app's resources.
        val oauthConfiguration = object : KioskConfigurationManager(app.resources) {
            override fun isOauthLoginEnabled() = true
        }
        val tracker = PurpleActivityTracker(app)
        // Built from the kiosk's own parts but with the OAuth configuration, and registered with
        // the kiosk's action URL manager.
        KioskActionUrlHandler(
            oauthConfiguration, kiosk, tracker, kiosk.actionUrlManager, kiosk.fragmentFactory,
            { kiosk.storeRepository }, kiosk.purchaseManager, kiosk.requestUrlBuilder, kiosk.getTrackingService(), kiosk,
            kiosk.downloadableIssueService
        ).registerActionUrlHandler()
        // A new activity is built after the new handler and its tracker exist, and the browser
        // start below is read from this activity.
        activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()

        // success_url is encoded, so the whole home URL arrives as one query value.
        assertTrue(open("purple://kiosk/entitlement/oauth/login?success_url=" + android.net.Uri.encode("purple://app/home")))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val login = browser.data!!
        // The login page is the manager base URL plus entitlement/oauth/login once the query is
        // stripped, and the success URL travels in its successURL parameter.
        assertEquals(kiosk.kioskConfigurationManager.purpleManagerUrl + "entitlement/oauth/login", login.buildUpon().clearQuery().build().toString())
        assertEquals("purple://app/home", login.getQueryParameter("successURL"))
        // The browser is started with NO_HISTORY set.
        assertTrue(browser.flags and Intent.FLAG_ACTIVITY_NO_HISTORY != 0)
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}

/*
 * Exercises the onboarding screen under Robolectric, with one stub server shared by the class. The
 * kiosk tests build PurpleKioskActivity and look for an OnboardingFragment in the kiosk fragment's
 * onboarding container; startKiosk returns it once its web view has loaded a URL, or null when
 * none is shown. Closing goes through the page's _onboarding JavaScript interface, called directly
 * from Java, after which the main looper is idled so the fragment transactions run. The last test
 * builds OnboardingViewModel by hand with a configuration whose onboarding URL lookup throws and
 * checks that no URL is emitted.
 */
package com.raltalor.purple.android.app.purple.onboarding

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.config.ConfigurationManager
import com.raltalor.purple.android.app.config.DynamicConfigManager
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.web.PurpleWebView
import com.raltalor.purple.android.internal.persistence.PersistentDataServiceImpl
import com.raltalor.purple.android.kiosk.purple.PurpleKioskFragment
import com.raltalor.purple.stub.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The onboarding at app start: shown while the stub's dynamic config names a version the user has
 * not dismissed; "later" closes it for now, "got it" for good. Shown by hand, closing it goes back
 * to the kiosk.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Test
    fun showsAtStartUntilItsVersionIsDismissed() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)

        val first = startKiosk()
        // The onboarding shows without the action bar, which comes back when it closes.
        val actionBar = (first!!.requireActivity() as AppCompatActivity).supportActionBar!!
        assertFalse(actionBar.isShowing)
        val webView = first.requireView().findViewById<PurpleWebView>(ViewIds.webview)
        // The page loaded is the purple_base_url string with "onboarding" appended.
        assertEquals(app.getString(R.string.purple_base_url) + "onboarding", shadowOf(webView).lastLoadedUrl)
        val page = shadowOf(webView).getJavascriptInterface("_onboarding") as OnboardingJsInterface
        // Passing true closes it for now: the second start below shows it again.
        page.closeOnboarding(true)
        shadowOf(Looper.getMainLooper()).idle()
        // The fragment is removed and the action bar it hid is shown again.
        assertFalse(first.isAdded)
        assertTrue(actionBar.isShowing)

        val second = startKiosk()!!
        (shadowOf(second.requireView().findViewById<PurpleWebView>(ViewIds.webview))
            .getJavascriptInterface("_onboarding") as OnboardingJsInterface).closeOnboarding(false)
        // Passing false dismisses this version, so the third start finds no onboarding and
        // startKiosk returns null.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(startKiosk())
    }

    /** As Android starts the app: the launcher opens while the start-up still fetches the dynamic config. */
    @Test
    fun aFirstStartShowsItOnceTheStartUpHasFetchedTheDynamicConfig() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        // The activity is built before start-up finishes, so the onboarding can only appear after
        // the start-up's dynamic config has arrived.
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        AppStart.awaitStartup(app)
        // Runs the work the start-up posted to the main thread once it finished.
        shadowOf(Looper.getMainLooper()).idle()
        val kiosk = activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container)!!
        assertTrue(kiosk.childFragmentManager.findFragmentById(ViewIds.onboarding_container) is OnboardingFragment)
    }

    @Test
    fun manualOnboardingClosesBackToTheKiosk() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        // manualMode = true shows it as the activity's own fragment in fragment_container, not
        // inside the kiosk's onboarding container.
        app.kioskContext.showFragment(OnboardingFragment.create(manualMode = true))
        shadowOf(Looper.getMainLooper()).idle()
        val manual = activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) as OnboardingFragment
        (shadowOf(manual.requireView().findViewById<PurpleWebView>(ViewIds.webview))
            .getJavascriptInterface("_onboarding") as OnboardingJsInterface).closeOnboarding(false)
        shadowOf(Looper.getMainLooper()).idle()
        // Closing a manual onboarding puts the kiosk fragment back in the container.
        assertTrue(activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) is PurpleKioskFragment)
    }

    @Test
    fun aFailingConfigurationLoadsNoPage() {
        val app = RuntimeEnvironment.getApplication()
        // Every ConfigurationManager call goes to a real AppConfigurationManager, except
        // getOnboardingUrl, which throws.
        val config = object : ConfigurationManager by AppConfigurationManager(app) {
            override fun getOnboardingUrl(): String = throw IllegalStateException("no configuration")
        }
        val viewModel = OnboardingViewModel(PersistentDataServiceImpl(app.resources, app.getSharedPreferences("onboarding", 0)), config,
            object : DynamicConfigManager { override fun getString(key: String): String? = null })
        val urls = mutableListOf<String>()
        // observeForever needs no lifecycle owner; every emitted URL is added to urls.
        viewModel.onboardingUrl.observeForever { urls += it }
        // Gives any background work the view model started half a second before idling delivers
        // what it posted.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), urls)
    }

    /** Starts the kiosk activity; the onboarding it shows, once its page is loading, or null. */
    private fun startKiosk(): Fragment? {
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val kiosk = activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container)!!
        // Returns null when the kiosk shows no onboarding.
        val onboarding = kiosk.childFragmentManager.findFragmentById(ViewIds.onboarding_container) ?: return null
        val webView = onboarding.requireView().findViewById<PurpleWebView>(ViewIds.webview)
        // Polls for up to 10 seconds, idling the main looper every 10 ms, because the page URL may
        // be loaded only after several rounds of main-thread work; on timeout the fragment is
        // still returned and later URL checks fail.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(webView).lastLoadedUrl == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return onboarding
    }

    /**
     * One stub server for the class, started before the first test and stopped after the last.
     */
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.stop()
    }
}

/*
 * Hosts the onboarding web page in a WebView. When the view is created, the fragment enables
 * cookies, passes the kiosk context and an action-URL filter to the WebView, and exposes a
 * JavaScript object under the name "_onboarding". It then loads whatever URL the view model
 * publishes. When onOnboardingClosed is called, it stores the onboarding version unless showAgain
 * is true, and then either closes itself in manual mode or tells a parent PurpleKioskFragment. The
 * metadata listener is held only between onStart and onStop.
 */
package com.raltalor.purple.android.app.purple.onboarding

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.ScreenConfig
import com.raltalor.purple.android.app.metadata.MetadataManager
import com.raltalor.purple.android.app.purple.ActivityComponent
import com.raltalor.purple.android.app.purple.BaseFragment
import com.raltalor.purple.android.app.purple.LayoutIds
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.web.PurpleWebView
import com.raltalor.purple.android.common.livedata.observeWith
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.kiosk.purple.PurpleKioskFragment
import javax.inject.Inject

class OnboardingFragment : BaseFragment(), OnboardingView, MetadataManager.MetadataListener {

    @Inject
    lateinit var kioskContext: KioskContext

    @Inject
    lateinit var actionUrlManager: ActionUrlManager

    @Inject
    lateinit var metadataManager: MetadataManager

    /**
     * Created once per fragment instance, so the same object is handed to the WebView again if the
     * view is recreated.
     */
    private val jsInterface by lazy {
        OnboardingJsInterface(this)
    }

    /**
     * Scoped to this fragment through the provider, so the instance and its cached onboardingUrl
     * survive configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, getViewModelFactory())[OnboardingViewModel::class.java]
    }

    /**
     * requireArguments throws if the fragment was built without arguments, so instances should
     * come from create(); a missing key reads as false.
     */
    private val manualMode: Boolean by lazy {
        requireArguments().getBoolean(ARG_MANUAL_MODE, false)
    }

    override fun injectDependencies(component: ActivityComponent) {
        component.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.fragment_onboarding, container, false)
    }

    override fun getScreenConfig(): ScreenConfig {
        return ScreenConfig(false, false, true, null, false, false, false, false)
    }

    override fun getAnalyticsParameters(): Map<String, String> {
        // For example, manualMode true gives {"onboarding_mode": "manual"}, and false gives
        // {"onboarding_mode": "appstart"}.
        val mode = if (manualMode) "manual" else "appstart"
        return mapOf("onboarding_mode" to mode)
    }

    /**
     * Registered here and removed in onStop so the listener is held only while the fragment is in that
     * state.
     */
    override fun onStart() {
        super.onStart()
        metadataManager.addListener(this)
    }

    override fun onStop() {
        // Removed before calling super, the reverse of the order used in onStart.
        metadataManager.removeListener(this)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cookie acceptance is global to the process, but third-party cookies are set per WebView,
        // and that call only exists from Lollipop on.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setAcceptThirdPartyCookies(requireView().findViewById(ViewIds.webview), true)
            }
        }

        requireView().findViewById<PurpleWebView>(ViewIds.webview)
            .setKioskContext(kioskContext = kioskContext)

        requireView().findViewById<PurpleWebView>(ViewIds.webview)
            .setActionUrlManager(
                actionUrlFilter = ActionUrlFilter(
                    actionUrlManager = actionUrlManager
                )
            )

        // The interface is added before the observer below triggers loadUrl, because a WebView
        // only exposes an injected object to pages loaded after it was added.
        requireView().findViewById<PurpleWebView>(ViewIds.webview)
            .addJavascriptInterface(
                jsInterface,
                "_onboarding"
            )

        requireView().findViewById<WebView>(ViewIds.webview)
            .apply {
                settings.apply {
                    setSupportMultipleWindows(true)
                    setSupportZoom(true)
                }
            }

        // LiveData hands its latest value to a newly active observer, so a recreated view reloads
        // the stored URL without a new configuration read.
        viewModel.onboardingUrl.observeWith(this) { url ->
            requireView().findViewById<PurpleWebView>(ViewIds.webview)
                .loadUrl(url)
        }
    }

    /**
     * The WebView is destroyed before the base class drops its references; view may already be
     * null, hence the safe calls.
     */
    override fun clearViewReferences() {
        view?.findViewById<WebView?>(ViewIds.webview)
            ?.destroy()
        super.clearViewReferences()
    }

    override fun onOnboardingClosed(showAgain: Boolean) {
        logger.debug { "closeOnboarding[showAgain=$showAgain]" }

        // Storing happens before finishing so the choice is recorded even if closing tears down
        // this fragment.
        viewModel.storeOnboardingVersion(showAgain)
        finishOnboarding()
    }

    private fun finishOnboarding() {
        // Manual mode closes only this screen; otherwise the parent kiosk fragment is told, and
        // nothing happens if the parent is some other type.
        if (manualMode) {
            close()
        } else {
            (parentFragment as? PurpleKioskFragment)?.onOnboardingFinished()
        }
    }

    companion object : mu.KLogging() {

        private const val ARG_MANUAL_MODE = "ARG_MANUAL_MODE"

        // Allows cookies for pages loaded from file URLs
        init {
            // Runs once when the class is first loaded, which is before any instance calls
            // CookieManager.getInstance() in onViewCreated.
            CookieManager.setAcceptFileSchemeCookies(true)
        }

        @JvmStatic
        fun create(manualMode: Boolean = false): OnboardingFragment {
            return OnboardingFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_MANUAL_MODE, manualMode)
                }
            }
        }
    }
}

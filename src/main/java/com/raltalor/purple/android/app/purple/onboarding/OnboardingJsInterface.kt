package com.raltalor.purple.android.app.purple.onboarding

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * The onboarding page's bridge (`_onboarding`): `closeOnboarding(showAgain)` closes the onboarding;
 * with showAgain false it is not shown again until its version changes. The call comes on the
 * web view's bridge thread and is handed to the main thread.
 */
class OnboardingJsInterface(private val view: OnboardingView) {

    /**
     * Bound to the main looper, since calls arrive on the web view's bridge thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The annotation is what exposes the method to the page's script.
     */
    @JavascriptInterface
    fun closeOnboarding(showAgain: Boolean) {
        // Posted, so the view hears of it on the main thread after the script call has returned.
        mainHandler.post { view.onOnboardingClosed(showAgain) }
    }
}

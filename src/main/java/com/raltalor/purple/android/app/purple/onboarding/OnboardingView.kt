package com.raltalor.purple.android.app.purple.onboarding

/**
 * The onboarding screen as its page sees it: told when the page closes the onboarding.
 */
interface OnboardingView {
    /**
     * Called on the main thread. False asks that the onboarding not be shown again.
     */
    fun onOnboardingClosed(showAgain: Boolean)
}

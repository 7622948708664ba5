package com.raltalor.purple.android.app.config

/**
 * The app's static configuration, as the modules see it.
 */
interface ConfigurationManager {
    fun getAppId(): String
    fun getAppToken(): String
    fun getReleaseMode(): ReleaseMode
    fun getOnboardingUrl(): String
    fun isSharingEnabled(): Boolean
    /** Web address that shared links to the app's content start with. */
    fun getSharingUrl(): String
    /** Whether a purchase in the reader ends on a web page ([purchasedUrl] or [notPurchasedUrl]). */
    val isPurchaseWebPageEnabled: Boolean
    /**
     * The page shown after a successful purchase, used when isPurchaseWebPageEnabled is set.
     */
    val purchasedUrl: String
    /**
     * The page shown when a purchase did not go through.
     */
    val notPurchasedUrl: String
}

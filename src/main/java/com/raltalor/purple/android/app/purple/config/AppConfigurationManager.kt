/*
 * Serves the app's static settings by reading them from Android resources on every call, and holds
 * the AppConfig that is set at run time. Nothing from resources is cached. The AppConfig stays
 * null until setAppConfig is called.
 */
package com.raltalor.purple.android.app.purple.config

import android.app.Application
import com.raltalor.purple.android.app.config.AppConfig
import com.raltalor.purple.android.app.config.ConfigurationManager
import com.raltalor.purple.android.app.config.ReleaseMode
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.StringResources
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's configuration: static values from the app's configuration resources, and the
 * [AppConfig] that the status check delivers at run time.
 */
@Singleton
class AppConfigurationManager @Inject constructor(private val application: Application) : ConfigurationManager {

    /**
     * Volatile so that a value set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var appConfig: AppConfig? = null

    /**
     * A getter, so the resources are fetched from the application on each use rather than kept.
     */
    private val resources get() = application.resources

    override fun getAppId(): String = resources.getString(R.string.purple_app_id)

    override fun getAppToken(): String = resources.getString(R.string.purple_app_token)

    /**
     * The resource text must be exactly a ReleaseMode constant name; any other text makes valueOf
     * throw IllegalArgumentException.
     */
    override fun getReleaseMode(): ReleaseMode = ReleaseMode.valueOf(resources.getString(R.string.purple_release_mode))

    override fun isSharingEnabled(): Boolean = resources.getBoolean(R.bool.purple_sharing_enabled)

    override fun getSharingUrl(): String = resources.getString(R.string.purple_sharing_url)

    override val isPurchaseWebPageEnabled: Boolean
        get() = resources.getBoolean(R.bool.purple_purchase_web_page_enabled)

    override val purchasedUrl: String
        get() = resources.getString(R.string.purple_purchased_url)

    override val notPurchasedUrl: String
        get() = resources.getString(R.string.purple_not_purchased_url)

    /**
     * getOnboardingUrl appends "onboarding" with no separator, so a base ending in "/api/" gives
     * "/api/onboarding", and one ending in "/api" gives "/apionboarding".
     */
    fun getBaseUrl(): String = resources.getString(R.string.purple_base_url)

    /** The onboarding page, at the backend. */
    override fun getOnboardingUrl(): String = getBaseUrl() + "onboarding"

    fun getAppVersion(): String = resources.getString(StringResources.app_version_name)

    /**
     * Null until setAppConfig runs, and null again after it is called with null.
     */
    fun getAppConfig(): AppConfig? = appConfig

    fun setAppConfig(appConfig: AppConfig?) {
        this.appConfig = appConfig
    }

    fun isPushEnabled(): Boolean = resources.getBoolean(R.bool.purple_push_enabled)

    fun isRatingEnabled(): Boolean = resources.getBoolean(R.bool.purple_rating_enabled)

    /**
     * These rating thresholds come from integer resources; getInteger throws
     * Resources.NotFoundException if one is missing.
     */
    fun getRatingInitialDaysThreshold(): Int = resources.getInteger(R.integer.purple_rating_initial_days)

    fun getRatingRepeatDaysThreshold(): Int = resources.getInteger(R.integer.purple_rating_repeat_days)

    fun getRatingInitialSessionsThreshold(): Int = resources.getInteger(R.integer.purple_rating_initial_sessions)

    fun getRatingRepeatSessionsThreshold(): Int = resources.getInteger(R.integer.purple_rating_repeat_sessions)
}

package com.raltalor.purple.android.core

import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager
import com.raltalor.purple.android.issues.IssueContentManager
import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.AppLifecycle
import com.raltalor.purple.android.app.AppResourcesManager
import com.raltalor.purple.android.app.AppStateStore
import com.raltalor.purple.android.app.BookmarkStore
import com.raltalor.purple.android.app.SettingsManager
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.UserManager
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.config.ConfigurationManager
import com.raltalor.purple.android.app.config.DynamicConfigManager
import com.raltalor.purple.android.app.consent.ConsentManagementPlatform
import com.raltalor.purple.android.app.errors.ErrorReporter
import com.raltalor.purple.android.app.lifecycle.AppLifecycleService
import com.raltalor.purple.android.app.menu.AppMenuManager
import com.raltalor.purple.android.app.metadata.MetadataManager
import com.raltalor.purple.android.app.push.PushManager
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor
import com.raltalor.purple.android.content.ContentManager
import com.raltalor.purple.android.di.EventBus
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService
import javax.inject.Provider

/**
 * The kiosk module as the app sees it: the app hands it its services as providers, then
 * initialises it; it shows the kiosk's screens in the kiosk activity.
 */
interface KioskContext {
    /**
     * The activity class in which showFragment shows the kiosk's screens and the reader is opened
     * from.
     */
    fun setKioskActivityClass(kioskActivityClass: Class<out Activity>)
    /**
     * Each service arrives as a javax.inject Provider, so none is built until the kiosk calls
     * get(). All these setters come before initialize.
     */
    fun setContentManagerProvider(provider: Provider<ContentManager>)
    /**
     * Tracking may be missing: getTrackingService returns a nullable service, so callers must
     * handle null.
     */
    fun setTrackingServiceProvider(provider: Provider<KioskTrackingService>)
    fun setBookmarkStoreProvider(provider: Provider<BookmarkStore>)
    fun setActionUrlManagerProvider(provider: Provider<ActionUrlManager>)
    fun setPushManagerProvider(provider: Provider<PushManager>)
    fun setSettingsManagerProvider(provider: Provider<SettingsManager>)
    fun setAppMenuManagerProvider(provider: Provider<AppMenuManager>)
    fun setBookmarkManagerProvider(provider: Provider<BookmarkManager>)
    fun setAppResourcesManagerProvider(provider: Provider<AppResourcesManager>)
    fun setAppLifecycleProvider(provider: Provider<AppLifecycle>)
    fun setAppStateStoreProvider(provider: Provider<AppStateStore>)
    fun setUserManagerProvider(provider: Provider<UserManager>)
    fun setMetadataManagerProvider(provider: Provider<MetadataManager>)
    fun setErrorReporterProvider(provider: Provider<ErrorReporter>)
    fun setConnectivityMonitorProvider(provider: Provider<ConnectivityMonitor>)
    fun setConfigurationManagerProvider(provider: Provider<ConfigurationManager>)
    fun setAppLifecycleServiceProvider(provider: Provider<AppLifecycleService>)
    fun setDynamicConfigManagerProvider(provider: Provider<DynamicConfigManager>)
    fun setConsentManagementPlatformProvider(provider: Provider<ConsentManagementPlatform>)
    fun setEventBusProvider(provider: Provider<EventBus>)

    /** Called once all providers are set. */
    fun initialize()

    /** Brings the kiosk up to date with its server (the start-up's first sync); blocks until done. */
    fun loadKiosk()

    fun getMainState(): MainState

    val actionUrlManager: ActionUrlManager

    /** The app's side menu. */
    val appMenuManager: AppMenuManager

    /** The app's event bus, for the kiosk's screens' events. */
    val eventBus: EventBus

    val downloadableIssueService: DownloadableIssueService

    /** Key-value details about the kiosk for the app's debug report. */
    fun getDebugInfo(): Map<String, String>

    /** Shows a kiosk screen (or dialog) in the kiosk activity. */
    fun showFragment(fragment: Fragment)

    /**
     * Opens the issue in the reader once its access is checked, with the reader's extras; false
     * when no kiosk screen is there to open it from.
     */
    fun openContent(issueId: String, contentExtras: Bundle?, transitionType: TransitionType): Boolean

    /** The kiosk's files, which `storage:` URIs name. */
    fun getFileStore(): FileStore

    /** Opens the issues in the reader, with the reader's content extras. */
    fun openIssues(issueIds: List<String>, contentExtras: Bundle?, transitionType: TransitionType)

    /** Shows the paywall: what the user can buy or sign in with to read a paid article. */
    fun openPaywall(fragment: Fragment)

    /** The kiosk's tracking, handed on to the app's. */
    fun getTrackingService(): KioskTrackingService?

    /** The kiosk's purchases (the reader's component graph hands them on). */
    fun getKioskPurchasesManager(): KioskPurchasesManager

    /** The kiosk's downloaded issue content. */
    fun getIssueContentManager(): IssueContentManager

    /** The kiosk's subscription codes, which its web pages reach through the store bridge. */
    fun getSubscriptionCodesManager(): SubscriptionCodesManager

    /** The issues read while the kiosk runs, and their cleanup. */
    fun getSession(): KioskSession
}

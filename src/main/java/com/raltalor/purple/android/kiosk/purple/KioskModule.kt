/*
 * Dagger module handing the kiosk's services to its injected code, nearly all read from the
 * PurpleKioskContext it is given. Methods that call a provider's get() yield what that provider
 * gives on each injection; the rest return the context's own fields. It also registers
 * KioskIssuesViewModel in the class-keyed map that ViewModelFactory reads, and declares
 * EntitlementLoginComponent as a subcomponent.
 */
package com.raltalor.purple.android.kiosk.purple

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.AppResourcesManager
import com.raltalor.purple.android.app.errors.ErrorReporter
import com.raltalor.purple.android.app.menu.AppMenuManager
import com.raltalor.purple.android.app.purple.ViewModelFactory
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.internal.persistence.PersistentDataService
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager
import com.raltalor.purple.android.response.StoreRepository
import dagger.Module
import dagger.Provides
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap

/** The kiosk's parts and the app services it was handed, for the [FragmentComponent]. */
@Module(subcomponents = [EntitlementLoginComponent::class])
object KioskModule {

    /**
     * Code that asks for the general KioskContext gets the purple one.
     */
    @Provides
    fun kioskContext(kioskContext: PurpleKioskContext): KioskContext = kioskContext

    @Provides
    fun configuration(kioskContext: PurpleKioskContext): KioskConfigurationManager = kioskContext.kioskConfigurationManager

    @Provides
    fun entitlementManager(kioskContext: PurpleKioskContext): EntitlementManager = kioskContext.entitlementManager

    /**
     * The same purchase manager the issue card uses for its purchases.
     */
    @Provides
    fun purchasesManager(kioskContext: PurpleKioskContext): KioskPurchasesManager = kioskContext.purchaseManager

    @Provides
    fun storeRepository(kioskContext: PurpleKioskContext): StoreRepository = kioskContext.storeRepository

    @Provides
    fun kioskManager(kioskContext: PurpleKioskContext): KioskManagerImpl = kioskContext.kioskManager

    /**
     * Taken from the kiosk manager; the issues view model below receives this one.
     */
    @Provides
    fun issueContentManager(kioskContext: PurpleKioskContext): IssueContentManager = kioskContext.kioskManager.issueContentManager

    /**
     * Calls get() on each injection; whether that yields a new monitor is up to the provider.
     */
    @Provides
    fun connectivityMonitor(kioskContext: PurpleKioskContext): ConnectivityMonitor = kioskContext.connectivityMonitorProvider.get()

    /**
     * Provider-backed in the same way as the connectivity monitor.
     */
    @Provides
    fun trackingService(kioskContext: PurpleKioskContext): KioskTrackingService = kioskContext.trackingServiceProvider.get()

    @Provides
    fun appMenuManager(kioskContext: PurpleKioskContext): AppMenuManager = kioskContext.appMenuManagerProvider.get()

    @Provides
    fun actionUrlManager(kioskContext: PurpleKioskContext): ActionUrlManager = kioskContext.actionUrlManager

    @Provides
    fun persistentDataService(kioskContext: PurpleKioskContext): PersistentDataService = kioskContext.preferences

    @Provides
    fun fragmentFactory(kioskContext: PurpleKioskContext): KioskFragmentFactory = kioskContext.fragmentFactory

    @Provides
    fun issueOpener(kioskContext: PurpleKioskContext): IssueOpener = kioskContext.issueOpener

    /** The kiosk screens' view models, made by the app's factory from the map below. */
    @Provides
    fun viewModelFactory(factory: ViewModelFactory): ViewModelProvider.Factory = factory

    /**
     * Registered under KioskIssuesViewModel's class, so asking the factory for that class runs
     * this method. Without a GraphQL catalog repository the issues stream is null and the view
     * model lists the store's publications only.
     */
    @Provides
    @IntoMap
    @ClassKey(KioskIssuesViewModel::class)
    fun kioskIssuesViewModel(
        kioskContext: PurpleKioskContext,
        issueContentManager: IssueContentManager,
        configuration: KioskConfigurationManager
    ): ViewModel = KioskIssuesViewModel(
        kioskContext.storeRepository, kioskContext.catalogRepository, kioskContext.kioskManager,
        issueContentManager, configuration, kioskContext.graphQlCatalogRepository?.getIssues()
    )

    /**
     * Provider-backed in the same way as the connectivity monitor.
     */
    @Provides
    fun appResourcesManager(kioskContext: PurpleKioskContext): AppResourcesManager = kioskContext.appResourcesManagerProvider.get()

    /**
     * Provider-backed in the same way as the connectivity monitor.
     */
    @Provides
    fun errorReporter(kioskContext: PurpleKioskContext): ErrorReporter = kioskContext.errorReporterProvider.get()
}

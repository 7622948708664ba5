/*
 * Sets up and runs the kiosk. The app first hands over the kiosk activity class and its service
 * providers through the setters, then calls initialize. Initialize builds the database, the
 * network clients, sign-in and purchases, then either the store kiosk or the GraphQL catalog
 * kiosk, and registers lifecycle callbacks. After that, loadKiosk syncs the store kiosk or starts
 * the catalog kiosk. Screens and reader launches need the kiosk activity those callbacks track.
 * While none is resumed, showFragment keeps one screen waiting and starts the activity, and the
 * activity's next resume shows that screen. Access checks look issues up through
 * downloadableIssueService, which the catalog branch replaces.
 */
package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.issues.IssueState
import io.reactivex.Observable
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.room.Room
import com.apollographql.apollo.ApolloClient
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.AppLifecycle
import com.raltalor.purple.android.app.AppResourcesManager
import com.raltalor.purple.android.app.AppStateStore
import com.raltalor.purple.android.app.BookmarkStore
import com.raltalor.purple.android.app.ContentAccessCheckDelegate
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
import com.raltalor.purple.android.app.purple.BaseFragment
import com.raltalor.purple.android.util.ToolbarProvider
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.RequestUrlInterceptor
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.app.purple.issue.PackageIssuesKt
import com.raltalor.purple.android.app.purple.kiosk.KioskApp
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl
import com.raltalor.purple.android.app.purple.kiosk.catalog.KioskUpdater
import com.raltalor.purple.android.app.push.PushManager
import com.raltalor.purple.android.catalog.db.KioskDatabase
import com.raltalor.purple.android.catalog.db.catalog.CatalogDatabase
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.graphql.GraphQlCatalogRepository
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor
import com.raltalor.purple.android.commons.network.PurpleManagerRequestUrlBuilder
import com.raltalor.purple.android.content.ContentManager
import com.raltalor.purple.android.content.ContentSettings
import com.raltalor.purple.android.core.FileStore
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.KioskSession
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.core.MainState
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager
import com.raltalor.purple.android.di.EventBus
import com.raltalor.purple.android.internal.persistence.PersistentDataService
import com.raltalor.purple.android.internal.persistence.PersistentDataServiceImpl
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager
import com.raltalor.purple.android.kiosk.entitlement.SignInService
import com.raltalor.purple.android.kiosk.purple.api.KioskAPI
import com.raltalor.purple.android.kiosk.purple.billing.BillingManager
import com.raltalor.purple.android.kiosk.purple.database.CatalogRepository
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementAuthInterceptor
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kiosk.purple.purchases.CatalogPurchasesManager
import com.raltalor.purple.android.kiosk.purple.purchases.PurchaseManager
import com.raltalor.purple.android.kiosk.purple.purchases.SubscriptionChecker
import com.raltalor.purple.android.kiosk.purple.service.PurpleIssueContentManager
import com.raltalor.purple.android.kiosk.purple.service.SubscriptionAPI
import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent
import com.raltalor.purple.android.kioskapi.tracking.item.TrackingItem
import com.raltalor.purple.android.response.StoreRepository
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Provider
import mu.KLogging
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Purple kiosk: holds the services the app hands it and shows the kiosk's screens in the
 * kiosk activity. A screen asked for while no kiosk activity is running is shown when one is. Its
 * screens are injected by its [FragmentComponent].
 */
class PurpleKioskContext(
    val application: Application,
    private val configurationManager: AppConfigurationManager
) : KioskContext, ContentAccessCheckDelegate, ComponentProvider {

    /**
     * Must be set before initialize: the lifecycle callback and showFragment read it, and reading
     * it unset throws UninitializedPropertyAccessException.
     */
    private lateinit var kioskActivityClass: Class<out Activity>
    /**
     * The providers below are filled by their setters, which the app must call before initialize.
     * Initialize and its helpers call get() on several of them, and the getters further down call
     * get() on every access.
     */
    lateinit var contentManagerProvider: Provider<ContentManager>
        private set
    lateinit var trackingServiceProvider: Provider<KioskTrackingService>
        private set
    lateinit var bookmarkStoreProvider: Provider<BookmarkStore>
        private set
    lateinit var actionUrlManagerProvider: Provider<ActionUrlManager>
        private set
    lateinit var pushManagerProvider: Provider<PushManager>
        private set
    lateinit var settingsManagerProvider: Provider<SettingsManager>
        private set
    lateinit var appMenuManagerProvider: Provider<AppMenuManager>
        private set
    lateinit var bookmarkManagerProvider: Provider<BookmarkManager>
        private set
    lateinit var appResourcesManagerProvider: Provider<AppResourcesManager>
        private set
    lateinit var appLifecycleProvider: Provider<AppLifecycle>
        private set
    lateinit var appStateStoreProvider: Provider<AppStateStore>
        private set
    lateinit var userManagerProvider: Provider<UserManager>
        private set
    lateinit var metadataManagerProvider: Provider<MetadataManager>
        private set
    lateinit var errorReporterProvider: Provider<ErrorReporter>
        private set
    lateinit var connectivityMonitorProvider: Provider<ConnectivityMonitor>
        private set
    lateinit var configurationManagerProvider: Provider<ConfigurationManager>
        private set
    lateinit var appLifecycleServiceProvider: Provider<AppLifecycleService>
        private set
    lateinit var dynamicConfigManagerProvider: Provider<DynamicConfigManager>
        private set
    lateinit var consentManagementPlatformProvider: Provider<ConsentManagementPlatform>
        private set
    lateinit var eventBusProvider: Provider<EventBus>
        private set

    private val mainState = MainState()

    /**
     * Rooted in the app's private files directory.
     */
    private val fileStore = FileStore(application.filesDir)

    /**
     * Set only while a kiosk activity is resumed. It is null between that activity's pause and the
     * next resume, and then openContent and openIssues do nothing.
     */
    private var kioskActivity: FragmentActivity? = null

    /**
     * At most one screen waits: a second showFragment before the activity resumes replaces the
     * first.
     */
    private var pendingFragment: Fragment? = null

    /**
     * These lateinit parts are set by initialize; reading any of them before it runs throws.
     */
    lateinit var kioskManager: KioskManagerImpl
        private set
    lateinit var catalogRepository: CatalogRepository
        private set
    lateinit var storeRepository: StoreRepository
        private set

    /** The GraphQL catalog kiosk's parts, when the app is configured for it. */
    var graphQlCatalogRepository: GraphQlCatalogRepository? = null
        private set
    /**
     * Null in the store kiosk. loadKiosk and getDebugInfo choose the kiosk type by whether this is
     * set.
     */
    var catalogKioskManager: CatalogKioskManager? = null
        private set
    var catalogPurchasesManager: CatalogPurchasesManager? = null
        private set
    private lateinit var kioskUpdater: KioskUpdater
    lateinit var kioskConfigurationManager: KioskConfigurationManager
        private set
    lateinit var entitlementManager: EntitlementManager
        private set
    lateinit var billingManager: BillingManager
        private set
    lateinit var purchaseManager: PurchaseManager
        private set
    /** The kiosk's downloads. */
    private lateinit var issueContentManager: IssueContentManager
    /**
     * Built at the end of initialize and returned as is by provideFragmentComponent, which throws
     * if initialize has not run.
     */
    private lateinit var fragmentComponent: FragmentComponent
    /** The kiosk's own settings and state. */
    lateinit var preferences: PersistentDataService

    /** Builds the kiosk's server URLs (with the app's default parameters). */
    lateinit var requestUrlBuilder: PurpleManagerRequestUrlBuilder

    /** Makes the kiosk's screens. */
    val fragmentFactory = KioskFragmentFactory()

    /** Opens an issue in the reader as soon as its download makes it readable. */
    val issueOpener by lazy {
        // Built on first access, so it must not be touched before initialize has set the content
        // manager and the configuration. It takes whichever downloadableIssueService is in place
        // at that moment.
        IssueOpener(
            issueContentManager, downloadableIssueService, kioskConfigurationManager, this, trackingService,
            appLifecycleServiceProvider.get()
        )
    }

    /**
     * The app's tracking, reached on first use: building it at the kiosk's start would start the
     * app's services behind it (push registration) ahead of the app's own start-up tasks.
     */
    private val trackingService = object : KioskTrackingService {
        // Each call fetches the tracking service from its provider again, so the provider is first
        // used by the first tracked call, not when this object is made.
        override fun trackView(key: String, value: Boolean) = trackingServiceProvider.get().trackView(key, value)
        override fun trackEvent(event: TrackingEvent) = trackingServiceProvider.get().trackEvent(event)
        override fun trackAction(action: TrackingAction) = trackingServiceProvider.get().trackAction(action)
        override fun trackItem(item: TrackingItem) = trackingServiceProvider.get().trackItem(item)
    }

    override fun setKioskActivityClass(kioskActivityClass: Class<out Activity>) {
        this.kioskActivityClass = kioskActivityClass
    }

    /**
     * Each setter only stores its provider; nothing is fetched from it here.
     */
    override fun setContentManagerProvider(provider: Provider<ContentManager>) { contentManagerProvider = provider }
    override fun setTrackingServiceProvider(provider: Provider<KioskTrackingService>) { trackingServiceProvider = provider }
    override fun setBookmarkStoreProvider(provider: Provider<BookmarkStore>) { bookmarkStoreProvider = provider }
    override fun setActionUrlManagerProvider(provider: Provider<ActionUrlManager>) { actionUrlManagerProvider = provider }
    override fun setPushManagerProvider(provider: Provider<PushManager>) { pushManagerProvider = provider }
    override fun setSettingsManagerProvider(provider: Provider<SettingsManager>) { settingsManagerProvider = provider }
    override fun setAppMenuManagerProvider(provider: Provider<AppMenuManager>) { appMenuManagerProvider = provider }
    override fun setBookmarkManagerProvider(provider: Provider<BookmarkManager>) { bookmarkManagerProvider = provider }
    override fun setAppResourcesManagerProvider(provider: Provider<AppResourcesManager>) { appResourcesManagerProvider = provider }
    override fun setAppLifecycleProvider(provider: Provider<AppLifecycle>) { appLifecycleProvider = provider }
    override fun setAppStateStoreProvider(provider: Provider<AppStateStore>) { appStateStoreProvider = provider }
    override fun setUserManagerProvider(provider: Provider<UserManager>) { userManagerProvider = provider }
    override fun setMetadataManagerProvider(provider: Provider<MetadataManager>) { metadataManagerProvider = provider }
    override fun setErrorReporterProvider(provider: Provider<ErrorReporter>) { errorReporterProvider = provider }
    override fun setConnectivityMonitorProvider(provider: Provider<ConnectivityMonitor>) { connectivityMonitorProvider = provider }
    override fun setConfigurationManagerProvider(provider: Provider<ConfigurationManager>) { configurationManagerProvider = provider }
    override fun setAppLifecycleServiceProvider(provider: Provider<AppLifecycleService>) { appLifecycleServiceProvider = provider }
    override fun setDynamicConfigManagerProvider(provider: Provider<DynamicConfigManager>) { dynamicConfigManagerProvider = provider }
    override fun setConsentManagementPlatformProvider(provider: Provider<ConsentManagementPlatform>) { consentManagementPlatformProvider = provider }
    override fun setEventBusProvider(provider: Provider<EventBus>) { eventBusProvider = provider }

    /**
     * Builds the kiosk's parts: its catalog database, its kiosk manager, the sign-in and purchases,
     * the kiosk's update and the screens' component.
     */
    override fun initialize() {
        // Built in both branches. The catalog kiosk keeps its GraphQL catalog in a separate
        // catalog.db.
        val database = Room.databaseBuilder(application, KioskDatabase::class.java, "kiosk.db").build()
        catalogRepository = CatalogRepository(database)
        kioskManager = KioskManagerImpl(application, configurationManager)
        // The kiosk manager and the store repository refer to each other, so the manager is made
        // first and handed the repository afterwards.
        storeRepository = StoreRepository(catalogRepository, kioskManager)
        kioskManager.storeRepository = storeRepository
        // Calls appLifecycleProvider.get(), so that provider must be set before initialize.
        requestUrlBuilder = PurpleManagerRequestUrlBuilder(
            application, configurationManager.getAppId(), configurationManager.getReleaseMode(),
            configurationManager.getAppToken(), appLifecycleProvider.get()
        )
        // The kiosk's settings live in the private shared preferences file named kiosk.
        preferences = PersistentDataServiceImpl(application.resources, application.getSharedPreferences("kiosk", Context.MODE_PRIVATE))
        kioskConfigurationManager = KioskConfigurationManager(application.resources)
        entitlementManager = EntitlementManager(SignInService(configurationManager.getBaseUrl()), preferences)
        // The same client serves Retrofit and, in the catalog kiosk, Apollo. Each request first
        // gets the URL parameters and then the entitlement's authorization, in the order the
        // interceptors are added. The lambda reads entitlementManager when a request runs.
        val okHttpClient = OkHttpClient.Builder().addInterceptor(RequestUrlInterceptor(requestUrlBuilder))
            .addInterceptor(EntitlementAuthInterceptor { entitlementManager }).build()
        val retrofit = Retrofit.Builder()
            .baseUrl(configurationManager.getBaseUrl())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
        val kioskAPI = retrofit.create(KioskAPI::class.java)
        billingManager = BillingManager()
        // Fetched once and shared by the subscription checker and the purchase manager.
        val connectivityMonitor = connectivityMonitorProvider.get()
        val subscriptionChecker = SubscriptionChecker(billingManager, preferences, connectivityMonitor, retrofit.create(SubscriptionAPI::class.java))
        // Purchases report through the deferred trackingService, so building them does not fetch
        // the tracking provider.
        purchaseManager = PurchaseManager(
            application, kioskConfigurationManager, billingManager, subscriptionChecker, preferences,
            entitlementManager, connectivityMonitor, trackingService
        )
        // Screens showing what the user may read hear of changed subscriptions on the event bus.
        purchaseManager.addListener(object : KioskPurchasesManager.Listener {
            // The event bus is fetched from its provider on each change.
            override fun onSubscriptionsChanged() = eventBus.post(AboStatusEvent())
        })
        // A set system property wins over the string resource. For example, with the property
        // unset and the resource "store", the store branch runs; with the property "catalog", the
        // catalog branch runs whatever the resource says. Only an exact "catalog" chooses it.
        if ((System.getProperty(KIOSK_PROPERTY) ?: application.getString(R.string.purple_kiosk)) == CATALOG_KIOSK) {
            initializeCatalogKiosk(okHttpClient, requestUrlBuilder, preferences)
        } else {
            // Both branches set issueContentManager, which the lines after the branch read.
            issueContentManager = newIssueContentManager(
                KioskPackageUrlResolver(
                    catalogRepository, kioskConfigurationManager,
                    IssueUriBuilder(purchaseManager, purchaseManager, requestUrlBuilder, billingManager, entitlementManager)
                )
            )
        }
        // This is what getIssueContentManager returns.
        kioskManager.issueContentManager = issueContentManager
        // The updater syncs the store kiosk; loadKiosk calls it only when there is no catalog
        // kiosk manager.
        kioskUpdater = KioskUpdater(
            application, kioskManager, kioskAPI, purchaseManager, issueContentManager, preferences,
            CatalogSynchronizer(catalogRepository), catalogRepository
        )
        kioskManager.updateOperation = kioskUpdater
        // Receives this context once all the parts above are set.
        fragmentComponent = DaggerFragmentComponent.factory().create(this)
        // The Provider lambda reads storeRepository each time it is asked. A second activity
        // tracker is registered on the application here.
        KioskActionUrlHandler(
            kioskConfigurationManager, this, PurpleActivityTracker(application), actionUrlManager, fragmentFactory,
            Provider { storeRepository }, purchaseManager, requestUrlBuilder, trackingService, this, downloadableIssueService
        ).registerActionUrlHandler()
        // This callback keeps kioskActivity current for showFragment, openContent and openIssues,
        // and shows the waiting screen.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {
                // Both checks are needed. The activity must be of the configured kiosk class, and
                // it must be a FragmentActivity because showFragment uses its support fragment
                // manager.
                if (kioskActivityClass.isInstance(activity) && activity is FragmentActivity) {
                    kioskActivity = activity
                    pendingFragment?.let {
                        // Cleared before showing, so the screen is shown once. showFragment now
                        // finds kioskActivity set and does not queue the screen again.
                        pendingFragment = null
                        showFragment(it)
                    }
                }
            }

            override fun onActivityPaused(activity: Activity) {
                // Pausing any other activity leaves the kiosk activity as it is.
                if (activity === kioskActivity) kioskActivity = null
            }

            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * The GraphQL catalog kiosk: its catalog from the catalog API (kept in its own database), the
     * issue lookups, its kiosk manager and purchases, and the package URLs for the downloads.
     */
    private fun initializeCatalogKiosk(
        okHttpClient: OkHttpClient,
        requestUrlBuilder: PurpleManagerRequestUrlBuilder,
        preferences: PersistentDataService
    ) {
        // Separate from kiosk.db; it holds the GraphQL catalog's issues through its issue DAO.
        val catalogDatabase = Room.databaseBuilder(application, CatalogDatabase::class.java, "catalog.db").build()
        // The endpoint is the base URL with graphql appended. A base URL ending in a slash, as
        // Retrofit also requires, gives the graphql path under it.
        val apolloClient = ApolloClient.builder()
            .serverUrl(configurationManager.getBaseUrl() + "graphql")
            .okHttpClient(okHttpClient)
            .build()
        val catalog = GraphQlCatalogRepository(apolloClient, catalogDatabase.catalogIssueDao())
        graphQlCatalogRepository = catalog
        kioskManager.catalog = catalog
        // Replaces the store lookups before newIssueContentManager and the catalog kiosk manager
        // read downloadableIssueService, so both use the GraphQL catalog.
        downloadableIssueService = GraphQlIssueRepository(catalog)
        val purchases = CatalogPurchasesManager(application, catalog, billingManager, preferences, entitlementManager, trackingService)
        catalogPurchasesManager = purchases
        // Package URLs are built with the store purchaseManager, while the catalog's own purchases
        // are handed to the catalog kiosk manager.
        issueContentManager = newIssueContentManager(
            PackageContentUrlResolver(
                catalog, kioskConfigurationManager, PurchaseAwareUrlBuilder(purchaseManager, requestUrlBuilder, entitlementManager)
            )
        )
        // Several app services are fetched from their providers here, once, so those providers
        // must be set before initialize.
        catalogKioskManager = CatalogKioskManager(
            catalog, appLifecycleServiceProvider.get(), purchaseManager, application, issueContentManager,
            bookmarkStoreProvider.get(), bookmarkManagerProvider.get(), downloadableIssueService, trackingService,
            this, actionUrlManagerProvider.get(), entitlementManager, purchases, kioskConfigurationManager,
            fragmentFactory, appMenuManagerProvider.get()
        )
    }

    /**
     * Syncs the kiosk with the kiosk server; blocks until done. The catalog kiosk's manager starts
     * instead, which loads its catalog in the background.
     */
    override fun loadKiosk() {
        // Copied to a local so the null check can smart-cast; the property is a var.
        val catalogKioskManager = catalogKioskManager
        if (catalogKioskManager != null) catalogKioskManager.onStart() else kioskUpdater.update()
    }

    override fun getMainState(): MainState = mainState

    /**
     * These getters fetch from their providers on every access.
     */
    override val actionUrlManager: ActionUrlManager
        get() = actionUrlManagerProvider.get()

    override val eventBus: EventBus
        get() = eventBusProvider.get()

    override val appMenuManager: AppMenuManager
        get() = appMenuManagerProvider.get()

    override fun provideFragmentComponent(): FragmentComponent = fragmentComponent

    /** The store kiosk's issues, previews and promo content, looked up in its stored catalog (it knows no external ids). */
    override var downloadableIssueService: DownloadableIssueService = object : DownloadableIssueService {
        // Loads the whole stored catalog and resolves the id in it. An id the resolver does not
        // find completes empty instead of erroring.
        override fun fetchIssueById(issueId: String): Maybe<KioskIssue> =
            catalogRepository.getCatalog().flatMapMaybe { kiosk -> KioskIssueResolver.resolveIssue(kiosk, issueId)?.let { Maybe.just(it) } ?: Maybe.empty() }
        override fun findIssueByAlias(alias: String): Maybe<KioskIssue> = loadIssueByAlias(alias)
        // The store kiosk has no external ids, so both external-id lookups always complete empty.
        override fun findIssueByExternalId(externalId: String): Maybe<KioskIssue> = Maybe.empty()
        // The map only widens the repository's issue type to KioskIssue.
        override fun loadIssueByAlias(alias: String): Maybe<KioskIssue> = storeRepository.getIssueByAlias(alias).map { it }
        override fun loadIssueByExternalId(externalId: String): Maybe<KioskIssue> = Maybe.empty()
        // Ids the resolver does not find are dropped, so the list can be shorter than issueIds.
        // For example, three ids with one unknown give two issues, in the order of issueIds.
        override fun loadIssuesByIds(issueIds: List<String>): Single<List<KioskIssue>> =
            catalogRepository.getCatalog().map { kiosk -> issueIds.mapNotNull { KioskIssueResolver.resolveIssue(kiosk, it) } }
    }
        /**
         * Set only by initializeCatalogKiosk.
         */
        private set

    /**
     * A catalog kiosk shows, for example, "PurpleKioskContext (GraphQL catalog)", while the store
     * kiosk shows only the class name.
     */
    override fun getDebugInfo(): Map<String, String> = mapOf(
        "Kiosk" to javaClass.simpleName + if (catalogKioskManager != null) " (GraphQL catalog)" else "",
        "App id" to configurationManager.getAppId()
    )

    override fun showFragment(fragment: Fragment) {
        val activity = kioskActivity
        if (activity == null) {
            // Shown once the kiosk activity is back.
            pendingFragment = fragment
            // The application context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            application.startActivity(Intent(application, kioskActivityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // The screen now in the container decides whether it is reused instead of stacking
        // another.
        val current = activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container)
        // The BaseFragment check comes first, so a screen with the same action reloads even when
        // it is also the same kiosk screen class.
        if (current is BaseFragment && current.isSameAction(fragment)) {
            // The screen of this action is shown already: it shows its content afresh instead.
            current.reload()
        } else if (current is KioskBaseFragment && current.javaClass == fragment.javaClass && fragment.arguments != null) {
            // The same kiosk screen is shown already: it takes the new screen's arguments instead.
            current.requireArguments().putAll(fragment.requireArguments())
            // putAll overwrites keys present in both bundles and keeps keys only the old arguments
            // had; the screen is then told its arguments changed.
            current.onArgumentsChanged()
        } else if (fragment is DialogFragment && fragment !is ToolbarProvider) {
            // Dialogs show over the screen; the kiosk's screens (dialog fragments too) go into the container.
            fragment.show(activity.supportFragmentManager, fragment.javaClass.name)
        } else {
            // The back stack entry is named after the class, so Back returns to the screen before
            // it.
            activity.supportFragmentManager.beginTransaction()
                .replace(ViewIds.fragment_container, fragment)
                .addToBackStack(fragment.javaClass.name)
                .commit()
        }
    }

    override fun openContent(issueId: String, contentExtras: Bundle?, transitionType: TransitionType): Boolean {
        // False tells the caller nothing was opened because no kiosk activity is resumed.
        val activity = kioskActivity ?: return false
        (application as KioskApp).openIssueWithAccessCheck(activity, issueId, contentExtras, transitionType)
        return true
    }

    override fun getFileStore(): FileStore = fileStore

    override fun openIssues(issueIds: List<String>, contentExtras: Bundle?, transitionType: TransitionType) {
        // Does nothing when no kiosk activity is resumed.
        val activity = kioskActivity ?: return
        (application as KioskApp).openPresenterActivity(activity, issueIds, contentExtras, transitionType)
    }

    /**
     * Paywalls follow the same queueing and reuse rules as other screens.
     */
    override fun openPaywall(fragment: Fragment) = showFragment(fragment)

    override fun getTrackingService(): KioskTrackingService = trackingService

    /**
     * One purchase manager serves as both the purchases manager and the subscription codes
     * manager.
     */
    override fun getKioskPurchasesManager(): KioskPurchasesManager = purchaseManager

    /**
     * Set by initialize to the content manager of whichever branch ran.
     */
    override fun getIssueContentManager(): IssueContentManager = kioskManager.issueContentManager

    override fun getSubscriptionCodesManager(): SubscriptionCodesManager = purchaseManager

    /**
     * Built on first getSession; it needs the content manager provider and the integer resource
     * kiosk_kept_read_issues.
     */
    private val kioskSession by lazy {
        KioskSession(contentManagerProvider.get(), application.resources.getInteger(R.integer.kiosk_kept_read_issues))
    }

    override fun getSession(): KioskSession = kioskSession

    /**
     * An issue opens when it is in the kiosk's catalog (the catalog kiosk's is its GraphQL catalog)
     * and needs no purchase the user lacks, by IssueOpenDialog's rule; the reader downloads an issue
     * that is not on the device yet.
     */
    override fun checkAccess(issueId: String): Single<Boolean> =
        downloadableIssueService.fetchIssueById(issueId).map { !needsPurchase(it) }.defaultIfEmpty(false).toSingle()

    /**
     * The store kiosk's purchases decide for its issues; a catalog kiosk's issue tells whether it is
     * free or held. Previews and promo content are free.
     */
    private fun needsPurchase(issue: KioskIssue) = when (issue) {
        is Issue -> issue.isEntitlementRequired && !purchaseManager.isEntitlementValid(issue)
        is CatalogIssue -> !issue.isFree && !issue.isEntitled
        else -> false
    }

    /** As IssueOpenDialog does, an issue that needs buying asks for it with the purchase dialog. */
    override fun handleAccessDenied(issueId: String) {
        logger.info("Access to issue {} denied", issueId)
        // The result is handled on the main thread because showFragment works with fragment
        // managers. A failed lookup only logs a warning, and no dialog shows.
        kioskManager.getIssue(issueId).observeOn(AndroidSchedulers.mainThread()).subscribe({ issue ->
            showFragment(PurchaseDialog.newInstance(issue, false, PackageIssuesKt.purchaseOptionsAvailable(issue, kioskConfigurationManager)))
        }, { logger.warn("Could not look up issue {}", issueId, it) })
    }

    /**
     * The kiosk's downloads, from the content packages at the package URLs of [urlProvider]. It
     * registers with the app's content manager, so the kiosk makes one.
     */
    private fun newIssueContentManager(urlProvider: ContentSettings) = PurpleIssueContentManager(
        contentManagerProvider.get(), entitlementManager, purchaseManager, kioskConfigurationManager,
        settingsManagerProvider.get(), trackingService, downloadableIssueService, connectivityMonitorProvider.get(),
        urlProvider
    )

    /**
     * KLogging supplies the logger used by this class.
     */
    companion object : KLogging() {
        /** A system property that overrides the configured kiosk (R.string.purple_kiosk): "store" or "catalog". */
        const val KIOSK_PROPERTY = "purple.kiosk"

        // Compared exactly with the property or resource value. Any other value, including store,
        // means the store kiosk.
        const val CATALOG_KIOSK = "catalog"

        /** A list of the kiosk's data was read for the screens. */
        @JvmStatic
        fun onDataUpdated(items: List<*>) {
            // Only the count is logged; the items themselves are not read.
            logger.debug("Kiosk data updated: {} items", items.size)
        }
    }
}

/*
 * Dagger module that builds the app's singleton object graph from static provider methods.
 * Networking flows from configuration into a base URL, a set of contributed request interceptors
 * and a logging interceptor, then into one OkHttpClient and one Retrofit instance, from which the
 * status and push-registration APIs are generated. Storage comes from a Room bookmark database
 * with a chain of migrations and from stores backed by SharedPreferences. The kiosk context is
 * loaded, given lazy providers for most services, and then initialized, and the main state,
 * downloadable issue service and e-mail feedback are drawn from it. Many bind methods simply
 * expose an implementation under its interface type.
 */
package com.raltalor.purple.android.app.purple;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.raltalor.purple.android.app.AppLifecycle;
import com.raltalor.purple.android.app.AppResourcesManager;
import com.raltalor.purple.android.app.AppStateStore;
import com.raltalor.purple.android.app.ActionUrlManager;
import com.raltalor.purple.android.app.BookmarkStore;
import com.raltalor.purple.android.app.DeviceIdManager;
import com.raltalor.purple.android.app.KioskManager;
import com.raltalor.purple.android.app.SettingsManager;
import com.raltalor.purple.android.app.UserManager;
import com.raltalor.purple.android.app.bookmarks.BookmarkManager;
import com.raltalor.purple.android.app.config.ConfigurationManager;
import com.raltalor.purple.android.app.config.DynamicConfigManager;
import com.raltalor.purple.android.app.config.ReleaseMode;
import com.raltalor.purple.android.app.consent.ConsentManagementPlatform;
import com.raltalor.purple.android.app.errors.ErrorReporter;
import com.raltalor.purple.android.app.lifecycle.AppLifecycleService;
import com.raltalor.purple.android.app.menu.AppMenuManager;
import com.raltalor.purple.android.app.metadata.MetadataManager;
import com.raltalor.purple.android.app.purple.background.BackgroundTasksImpl;
import com.raltalor.purple.android.app.purple.bookmarks.BookmarkDatabase;
import com.raltalor.purple.android.app.purple.bookmarks.PurpleBookmarkManager;
import com.raltalor.purple.android.app.purple.bookmarks.SoftBookmarkStore;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration18To19;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration19To20;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration20To21;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration21To22;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration22To23;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration23To24;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration24To25;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration25To26;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration26To27;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration27To28;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration28To29;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration29To30;
import com.raltalor.purple.android.app.purple.bookmarks.migrations.BookmarkMigration30To31;
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager;
import com.raltalor.purple.android.app.purple.config.PurpleDynamicConfigManager;
import com.raltalor.purple.android.app.purple.errorreporting.ReleaseErrorReporter;
import com.raltalor.purple.android.app.purple.errorreporting.TestErrorReporter;
import com.raltalor.purple.android.app.purple.feedback.EmailFeedback;
import com.raltalor.purple.android.app.purple.kiosk.KioskLoader;
import com.raltalor.purple.android.app.purple.kiosk.KioskLoaderImpl;
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.app.purple.kiosk.KioskTrackingAdapter;
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity;
import com.raltalor.purple.android.app.purple.menu.PurpleAppMenuManager;
import com.raltalor.purple.android.app.purple.metadata.MetadataManagerImpl;
import com.raltalor.purple.android.app.purple.presenter.PurplePresenter;
import com.raltalor.purple.android.app.purple.push.NotificationStore;
import com.raltalor.purple.android.app.purple.push.PushManagerImpl;
import com.raltalor.purple.android.app.purple.push.PushNetworkClient;
import com.raltalor.purple.android.app.purple.push.PushRegistrationAPI;
import com.raltalor.purple.android.app.purple.settings.PurpleSettingsManager;
import com.raltalor.purple.android.app.purple.status.AppStatusAPI;
import com.raltalor.purple.android.app.purple.status.AppStatusRepository;
import com.raltalor.purple.android.app.purple.status.ResourceManager;
import com.raltalor.purple.android.app.purple.tracking.PurpleTrackingManager;
import com.raltalor.purple.android.app.push.PushManager;
import com.raltalor.purple.android.app.tracking.TrackingManager;
import com.raltalor.purple.android.cmp.ConsentPlatformFactory;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.commons.connectivity.ConnectivityServiceImpl;
import com.raltalor.purple.android.commons.network.PurpleManagerRequestUrlBuilder;
import com.raltalor.purple.android.commons.network.ResponseInterceptor;
import com.raltalor.purple.android.commons.network.UserAgentFactory;
import com.raltalor.purple.android.component.Presenter;
import com.raltalor.purple.android.content.ContentManager;
import com.raltalor.purple.android.content.manager.ContentManagerImpl;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.core.MainState;
import com.raltalor.purple.android.di.EventBus;
import com.raltalor.purple.android.di.EventBusImpl;
import com.raltalor.purple.android.internal.persistence.PersistentDataService;
import com.raltalor.purple.android.internal.persistence.PersistentDataServiceImpl;
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService;
import com.raltalor.purple.android.presenter.PresenterManager;
import com.raltalor.purple.android.presenter.storytelling.v2.SharingManager;
import com.raltalor.purple.android.storage.cache.DefaultCache;

import java.util.Set;

import javax.inject.Provider;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The class is abstract and has only static provider methods, so Dagger calls them without ever
 * creating a module instance.
 */
@Module
public abstract class AppModule {

    /**
     * Adds to the Set<Interceptor> that provideOkHttpClient installs. The interceptor wraps the
     * singleton builder from provideRequestUrlBuilder, so it uses the app id, release mode and
     * token that were read when that builder was made.
     */
    @Provides
    @Singleton
    @IntoSet
    public static Interceptor provideRequestUrlInterceptor(final PurpleManagerRequestUrlBuilder requestUrlBuilder) {
        return new RequestUrlInterceptor(requestUrlBuilder);
    }

    /**
     * provideKioskContext consumes this loader, and because both are singletons loadKioskContext
     * is reached only through that one cached call.
     */
    @Provides
    @Singleton
    public static KioskLoader provideKioskLoader(final Application application, final AppConfigurationManager configurationManager) {
        return new KioskLoaderImpl(application, configurationManager);
    }

    /**
     * Retrofit generates the implementation from the interface's annotations. It shares the
     * client, base URL and Gson converter from provideRetrofit, so its calls pass through the
     * contributed interceptors and the logging interceptor.
     */
    @Provides
    @Singleton
    public static AppStatusAPI provideAppStatusApi(final Retrofit retrofit) {
        return retrofit.create(AppStatusAPI.class);
    }

    @Provides
    @Singleton
    public static AppStatusRepository provideAppStatusRepository(final Application application, final AppConfigurationManager configurationManager, final ConnectivityMonitor connectivityMonitor, final PersistentDataService persistentDataService, final AppStatusAPI api) {
        return new AppStatusRepository(application, configurationManager, connectivityMonitor, persistentDataService, api);
    }

    @Provides
    @Singleton
    public static ConnectivityMonitor provideConnectivityMonitor(final ConnectivityManager connectivityManager, final Application application) {
        return new ConnectivityServiceImpl(application, connectivityManager);
    }

    @Provides
    @Singleton
    public static Presenter providePresenter(final Application application, final AppConfigurationManager configurationManager) {
        return new PurplePresenter(application, configurationManager);
    }

    /**
     * Room stores the database in the app's private database directory under the file name
     * "bookmarks.db".
     */
    @Provides
    @Singleton
    public static BookmarkDatabase provideBookmarkDatabase(final Application application) {
        final RoomDatabase.Builder<BookmarkDatabase> dbBuilder = Room.databaseBuilder(application, BookmarkDatabase.class, "bookmarks.db");
        // Room chains these single-step migrations up to the version declared on BookmarkDatabase;
        // for example, a store at version 25 with a target of 31 runs the six steps from 25→26 to
        // 30→31. No destructive fallback is configured, so if a stored version has no path through
        // this list, Room throws when it first opens the database. Each new schema version needs
        // its migration appended here.
        dbBuilder.addMigrations(
                BookmarkMigration18To19.INSTANCE,
                BookmarkMigration19To20.INSTANCE,
                BookmarkMigration20To21.INSTANCE,
                BookmarkMigration21To22.INSTANCE,
                BookmarkMigration22To23.INSTANCE,
                BookmarkMigration23To24.INSTANCE,
                BookmarkMigration24To25.INSTANCE,
                BookmarkMigration25To26.INSTANCE,
                BookmarkMigration26To27.INSTANCE,
                BookmarkMigration27To28.INSTANCE,
                BookmarkMigration28To29.INSTANCE,
                BookmarkMigration29To30.INSTANCE,
                BookmarkMigration30To31.INSTANCE
        );
        return dbBuilder.build();
    }

    @Provides
    @Singleton
    public static PurpleBookmarkManager provideBookmarkManager(final Application application, final BookmarkDatabase bookmarkDatabase, final TrackingManager trackingManager) {
        return new PurpleBookmarkManager(application, bookmarkDatabase, trackingManager);
    }

    /**
     * The factory decides which consent platform is used, and the singleton scope caches the
     * result, so the factory is asked only once per component.
     */
    @Provides
    @Singleton
    public static ConsentManagementPlatform provideConsentManagementPlatform(final ConsentPlatformFactory consentPlatformFactory) {
        return consentPlatformFactory.getConsentManagementPlatform();
    }

    /**
     * Bind-style provider: it returns the injected concrete object unchanged under its interface
     * type, and the singleton scope keeps the first instance for all later MetadataManager
     * requests.
     */
    @Provides
    @Singleton
    public static MetadataManager bindMetadataManager(final MetadataManagerImpl metadataManager) {
        return metadataManager;
    }

    /**
     * providePushManagerImpl is itself a singleton, so PushManager and PushManagerImpl injections
     * both receive the same object, already initialized.
     */
    @Provides
    @Singleton
    public static PushManager bindPushManager(final PushManagerImpl pushManager) {
        return pushManager;
    }

    /**
     * The app id, release mode and app token are read once, at construction. Because the builder
     * is a singleton, it keeps those values for the life of the component.
     */
    @Provides
    @Singleton
    public static PurpleManagerRequestUrlBuilder provideRequestUrlBuilder(final Application application, final AppConfigurationManager configurationManager, final AppLifecycle appLifecycle) {
        return new PurpleManagerRequestUrlBuilder(application, configurationManager.getAppId(), configurationManager.getReleaseMode(), configurationManager.getAppToken(), appLifecycle);
    }

    @Provides
    @Singleton
    public static NotificationStore provideNotificationStore(final Application application) {
        return new NotificationStore(application);
    }

    @Provides
    @Singleton
    public static PushManagerImpl providePushManagerImpl(final PushNetworkClient pushNetworkClient, final AppConfigurationManager configurationManager, final PushRegistrationAPI pushRegistrationAPI, final PersistentDataService persistentDataService, final MetadataManager metadataManager) {
        final PushManagerImpl pushManager = new PushManagerImpl(pushNetworkClient, configurationManager, pushRegistrationAPI, persistentDataService, metadataManager);
        // init() runs before the instance is returned and cached, so every injected consumer
        // receives a push manager that is already initialized. The metadata manager arrives
        // through bindMetadataManager.
        pushManager.init();
        return pushManager;
    }

    @Provides
    @Singleton
    public static PurpleSettingsManager provideSettingsManager(final Application application) {
        final Resources resources = application.getResources();
        // Settings get their own PersistentDataServiceImpl over the "app_settings" preferences
        // file instead of the injected PersistentDataService, so they are kept apart from the data
        // in the plain SharedPreferences binding.
        final SharedPreferences preferences = application.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        final PersistentDataService persistentDataService = new PersistentDataServiceImpl(resources, preferences);
        return new PurpleSettingsManager(application, persistentDataService);
    }

    @Provides
    @Singleton
    public static TrackingManager provideTrackingManager(final Application application,
                                                       final AppResourcesManager appResourcesManager,
                                                       final AppConfigurationManager configurationManager,
                                                       final ActionUrlManager actionUrlManager,
                                                       final PushManager pushManager,
                                                       final ErrorReporter errorReporter,
                                                       final ConsentManagementPlatform consentManagementPlatform
    ) {
        // Building the tracking manager also builds the push manager (including its init()), the
        // error reporter and the consent platform, because all of them are constructor arguments.
        return new PurpleTrackingManager(application, appResourcesManager, configurationManager, actionUrlManager, pushManager, errorReporter, consentManagementPlatform);
    }

    /**
     * Gson converts request and response bodies. The base URL from provideBaseUrl always ends in
     * '/', which Retrofit requires when a base URL has a path.
     */
    @Provides
    @Singleton
    public static Retrofit provideRetrofit(final OkHttpClient okHttpClient, final HttpUrl baseUrl) {
        return new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .baseUrl(baseUrl)
                .build();
    }

    @Provides
    @Singleton
    public static SharingManager provideSharingManager(final ConfigurationManager configurationManager, final MainState mainState) {
        return new SharingManager(configurationManager);
    }

    @Provides
    @Singleton
    public static KioskManager provideKioskManager(final Application application, final AppConfigurationManager configurationManager) {
        return new KioskManagerImpl(application, configurationManager);
    }

    /**
     * Resources and the plain SharedPreferences come from the graph. That preferences binding is
     * the "softbookmarks" file from provideSoftBookmarksPreferences, so data written through this
     * service lands in that file.
     */
    @Provides
    @Singleton
    public static PersistentDataService providePersistentDataService(final Resources resources, final SharedPreferences sharedPreferences) {
        return new PersistentDataServiceImpl(resources, sharedPreferences);
    }

    /**
     * Uses the same "softbookmarks" preferences instance as the injected PersistentDataService.
     */
    @Provides
    @Singleton
    public static BookmarkStore provideBookmarkStore(SharedPreferences sharedPreferences) {
        return new SoftBookmarkStore(sharedPreferences);
    }

    /**
     * This is the only SharedPreferences binding without a qualifier in this module, so plain
     * SharedPreferences injections receive this file, opened in private mode.
     */
    @Provides
    @Singleton
    public static SharedPreferences provideSoftBookmarksPreferences(Application application) {
        return application.getSharedPreferences("softbookmarks", Context.MODE_PRIVATE);
    }

    @Provides
    @Singleton
    public static AppLifecycle bindAppLifecycle(final AppLifecycleImpl appLifecycle) {
        return appLifecycle;
    }

    @Provides
    @Singleton
    @IntoSet
    public static Interceptor provideUserAgentInterceptor(final Application application) {
        // The User-Agent interceptor is built from the fixed token "PK Android" and the
        // base_version string resource, and it joins the same interceptor set as the request-URL
        // interceptor.
        return UserAgentFactory.createInterceptor("PK Android", application.getString(StringResources.base_version));
    }

    @Provides
    @Singleton
    public static DefaultCache provideDefaultCache() {
        return new DefaultCache();
    }

    /**
     * The bus receives Provider wrappers instead of instances. The consent platform, lifecycle,
     * configuration and lifecycle service are therefore created only when the bus first calls
     * get(), and Dagger can accept dependency cycles between them and the bus.
     */
    @Provides
    @Singleton
    public static EventBus provideEventBus(final Application application, final Provider<ConsentManagementPlatform> consentManagementPlatform, final Provider<AppLifecycle> appLifecycle, final Provider<ConfigurationManager> configurationManager, final Provider<AppLifecycleService> appLifecycleService) {
        return new EventBusImpl(application, consentManagementPlatform, appLifecycle, configurationManager, appLifecycleService);
    }

    @Provides
    @Singleton
    public static ActionUrlManager provideActionUrlManager(final Application application) {
        return new ActionUrlManagerImpl(application);
    }

    @Provides
    @Singleton
    public static AppMenuManager bindAppMenuManager(final PurpleAppMenuManager appMenuManager) {
        return appMenuManager;
    }

    @Provides
    @Singleton
    public static AppResourcesManager bindAppResourcesManager(final ResourceManager resourceManager) {
        return resourceManager;
    }

    @Provides
    @Singleton
    public static BookmarkManager bindBookmarkManager(final PurpleBookmarkManager bookmarkManager) {
        return bookmarkManager;
    }

    @Provides
    @Singleton
    public static ConfigurationManager bindConfigurationManager(final AppConfigurationManager configurationManager) {
        return configurationManager;
    }

    @Provides
    @Singleton
    public static SettingsManager bindSettingsManager(final PurpleSettingsManager settingsManager) {
        return settingsManager;
    }

    @Provides
    @Singleton
    public static UserManager bindUserManager(final UserManagerImpl userManager) {
        return userManager;
    }

    /**
     * The background task implementation doubles as the AppLifecycleService, which the event bus
     * and the kiosk context reach only through a Provider.
     */
    @Provides
    @Singleton
    public static AppLifecycleService bindAppLifecycleService(final BackgroundTasksImpl backgroundTasks) {
        return backgroundTasks;
    }

    @Provides
    @Singleton
    public static DynamicConfigManager bindDynamicConfig(final PurpleDynamicConfigManager dynamicConfigManager) {
        return dynamicConfigManager;
    }

    @Provides
    @Singleton
    public static HttpUrl provideBaseUrl(final AppConfigurationManager configManager) {
        // Appending an empty segment makes the path end in exactly one '/': a configured path
        // "/api" becomes "/api/", and "/api/" stays unchanged. HttpUrl.get throws
        // IllegalArgumentException if the configured string is not a valid http or https URL.
        return HttpUrl.get(configManager.getBaseUrl()).newBuilder().addPathSegment("").build();
    }

    @Provides
    @Singleton
    public static OkHttpClient provideOkHttpClient(final Set<Interceptor> interceptors, final HttpLoggingInterceptor httpLoggingInterceptor) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // ResponseInterceptor is a network interceptor, so it runs inside OkHttp's retry, redirect
        // and connection handling, after all the application interceptors added below.
        builder.addNetworkInterceptor(new ResponseInterceptor());
        // Contributed interceptors such as the user-agent and request-URL ones become application
        // interceptors, and each one sees the request as changed by those added before it. This
        // code does not fix their order, which follows the set's iteration order.
        for (final Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        // The logging interceptor is added after the set, so the logged request already carries
        // the URL and header changes made by the contributed interceptors.
        builder.addInterceptor(httpLoggingInterceptor);
        return builder.build();
    }

    @Provides
    @Singleton
    public static HttpLoggingInterceptor provideHttpLoggingInterceptor(final AppConfigurationManager configManager) {
        final HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        final ReleaseMode releaseMode = configManager.getReleaseMode();
        // Any mode other than RELEASE logs request and response headers, and RELEASE logs nothing.
        // provideErrorReporter instead gives TEST special treatment.
        httpLoggingInterceptor.level(releaseMode == ReleaseMode.RELEASE ? HttpLoggingInterceptor.Level.NONE : HttpLoggingInterceptor.Level.HEADERS);
        return httpLoggingInterceptor;
    }

    @Provides
    @Singleton
    public static PushRegistrationAPI providePushRegistrationApi(Retrofit retrofit) {
        return retrofit.create(PushRegistrationAPI.class);
    }

    @Provides
    @Singleton
    public static AppStateStore provideAppStateStore() {
        return new AppStateStoreImpl();
    }

    @Provides
    @Singleton
    public static ContentManager provideContentManager(final Application application) {
        // The instance comes from the static getInstance accessor, not a constructor, and the
        // Dagger singleton caches whatever that call returns.
        return ContentManagerImpl.getInstance(application);
    }

    @Provides
    @Singleton
    public static Serializer provideSerializer() {
        // This is a Simple XML persister. AnnotationStrategy lets mapped classes choose custom
        // converters through @Convert annotations.
        return new Persister(new AnnotationStrategy());
    }

    @Provides
    @Singleton
    public static KioskTrackingService provideKioskTrackingService(final TrackingManager trackingManager) {
        // Adapts the app-level TrackingManager to the KioskTrackingService type that the kiosk
        // context's tracking provider supplies.
        return new KioskTrackingAdapter(trackingManager);
    }

    @Provides
    @Singleton
    public static KioskContext provideKioskContext(final KioskLoader kioskLoader,
                                                   final Provider<ContentManager> contentManager,
                                                   final Provider<KioskTrackingService> trackingService,
                                                   final Provider<PushManager> pushManager,
                                                   final Provider<ActionUrlManager> actionUrlManager,
                                                   final Provider<BookmarkStore> bookmarkStore,
                                                   final Provider<SettingsManager> settingsManager,
                                                   final Provider<AppMenuManager> appMenuManager,
                                                   final Provider<BookmarkManager> bookmarkManager,
                                                   final Provider<AppResourcesManager> appResourcesManager,
                                                   final Provider<AppLifecycle> appLifecycle,
                                                   final Provider<AppStateStore> appStateStore,
                                                   final Provider<MetadataManager> metadataManager,
                                                   final Provider<UserManager> userManager,
                                                   final Provider<ErrorReporter> errorReporter,
                                                   final Provider<ConnectivityMonitor> connectivityMonitor,
                                                   final Provider<ConfigurationManager> configurationManager,
                                                   final Provider<AppLifecycleService> appLifecycleService,
                                                   final Provider<DynamicConfigManager> dynamicConfigManager,
                                                   final Provider<ConsentManagementPlatform> consentManagementPlatform,
                                                   final Provider<EventBus> eventBus) {
        // loadKioskContext may return null. In that case nothing is wired or initialized, and null
        // is what this provider returns.
        final KioskContext kioskContext = kioskLoader.loadKioskContext();
        if (kioskContext != null) {
            // Every setter below receives a Provider, so the kiosk context obtains each service
            // lazily, when it first calls get(), instead of forcing all of them to be built here.
            kioskContext.setKioskActivityClass(PurpleKioskActivity.class);
            kioskContext.setContentManagerProvider(contentManager);
            kioskContext.setTrackingServiceProvider(trackingService);
            kioskContext.setBookmarkStoreProvider(bookmarkStore);
            kioskContext.setActionUrlManagerProvider(actionUrlManager);
            kioskContext.setPushManagerProvider(pushManager);
            kioskContext.setSettingsManagerProvider(settingsManager);
            kioskContext.setAppMenuManagerProvider(appMenuManager);
            kioskContext.setBookmarkManagerProvider(bookmarkManager);
            kioskContext.setAppResourcesManagerProvider(appResourcesManager);
            kioskContext.setAppLifecycleProvider(appLifecycle);
            kioskContext.setAppStateStoreProvider(appStateStore);
            kioskContext.setUserManagerProvider(userManager);
            kioskContext.setMetadataManagerProvider(metadataManager);
            kioskContext.setErrorReporterProvider(errorReporter);
            kioskContext.setConnectivityMonitorProvider(connectivityMonitor);
            kioskContext.setConfigurationManagerProvider(configurationManager);
            kioskContext.setAppLifecycleServiceProvider(appLifecycleService);
            kioskContext.setDynamicConfigManagerProvider(dynamicConfigManager);
            kioskContext.setConsentManagementPlatformProvider(consentManagementPlatform);
            kioskContext.setEventBusProvider(eventBus);
            // This call comes last, after the activity class and every provider above have been
            // set.
            kioskContext.initialize();
        }
        return kioskContext;
    }

    @Provides
    @Singleton
    public static MainState provideMainState(final KioskContext kioskContext) {
        // MainState and DownloadableIssueService both come from the loaded kiosk context.
        // Requesting either one forces provideKioskContext, with its loadKioskContext and
        // initialize() calls, to run first.
        return kioskContext.getMainState();
    }

    @Provides
    @Singleton
    public static DownloadableIssueService provideDownloadableIssueService(final KioskContext kioskContext) {
        return kioskContext.getDownloadableIssueService();
    }

    @Provides
    @Singleton
    public static ErrorReporter provideErrorReporter(final AppConfigurationManager appConfigurationManager) {
        // Only TEST gets a new TestErrorReporter. RELEASE and every other mode share
        // ReleaseErrorReporter.INSTANCE.
        if (appConfigurationManager.getReleaseMode() == ReleaseMode.TEST) {
            return new TestErrorReporter();
        }
        return ReleaseErrorReporter.INSTANCE;
    }

    @Provides
    @Singleton
    public static EmailFeedback provideEmailFeedback(final Application application,
                                                        final AppResourcesManager appResourcesManager,
                                                        final DeviceIdManager deviceIdManager,
                                                        final KioskContext kioskContext,
                                                        final PresenterManager presenterManager,
                                                        final TrackingManager trackingManager,
                                                        final ErrorReporter errorReporter) {
        // EmailFeedback takes the KioskContext directly, so building it also triggers kiosk
        // loading and initialization.
        return new EmailFeedback(application, appResourcesManager, deviceIdManager, kioskContext, presenterManager, trackingManager, errorReporter);
    }
}

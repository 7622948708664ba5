/*
 * Sets up the process-wide application object. It builds a Dagger component graph lazily, injects
 * its own fields from that graph in onCreate, registers named groups of startup tasks and starts
 * them on a background coroutine. The push component is created before the app component because
 * the component builder needs it. Kotlin lazy delegates cache both, so later calls reuse them. The
 * companion object installs global RxJava hooks for the main-thread scheduler and for errors that
 * no subscriber could receive. The class also opens presenter screens for issues, optionally after
 * an asynchronous access check.
 */
package com.raltalor.purple.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import com.raltalor.purple.android.app.ContentAccessCheckDelegate
import com.raltalor.purple.android.app.CrashReporter
import com.raltalor.purple.android.app.DeviceIdManager
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.lifecycle.AppLifecycleService
import com.raltalor.purple.android.app.purple.AppComponent
import com.raltalor.purple.android.app.purple.AppComponentProvider
import com.raltalor.purple.android.app.purple.DaggerAppComponent
import com.raltalor.purple.android.app.purple.PurpleManager
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.app.purple.config.PurpleDynamicConfigManager
import com.raltalor.purple.android.app.purple.kiosk.KioskApp
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.app.purple.push.DefaultPushComponent
import com.raltalor.purple.android.app.purple.push.PurplePushListener
import com.raltalor.purple.android.app.purple.push.PushComponent
import com.raltalor.purple.android.app.purple.rating.RatingManager
import com.raltalor.purple.android.app.purple.startup.InitializeDynamicConfig
import com.raltalor.purple.android.app.purple.status.AppStatusRepository
import com.raltalor.purple.android.app.purple.status.ResourceManager
import com.raltalor.purple.android.app.push.PushManager
import com.raltalor.purple.android.content.manager.unwrapCause
import com.raltalor.purple.android.core.startup.tasks.InitializeAppDefaults
import com.raltalor.purple.android.core.startup.tasks.InitializeAppPreferences
import com.raltalor.purple.android.core.startup.tasks.InitializeAppResources
import com.raltalor.purple.android.core.startup.tasks.InitializeAppServices
import com.raltalor.purple.android.core.startup.tasks.InitializeAppStatus
import com.raltalor.purple.android.core.startup.tasks.InitializeDeviceId
import com.raltalor.purple.android.core.startup.tasks.InitializeKioskContext
import com.raltalor.purple.android.core.startup.tasks.InitializeLibraries
import com.raltalor.purple.android.core.startup.tasks.InitializePresenterManager
import com.raltalor.purple.android.core.startup.tasks.InitializePushComponent
import com.raltalor.purple.android.core.startup.tasks.InitializePushManager
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.lifecycle.AppLifecycleObserver
import com.raltalor.purple.android.presenter.PresenterManager
import com.raltalor.purple.android.startup.initialization.AppInitializationManager
import com.raltalor.purple.android.startup.initialization.addTask
import com.raltalor.purple.android.startup.initialization.taskGroup
import com.raltalor.purple.android.util.app.initializeAppUtils
import com.raltalor.purple.android.util.app.startActivityWithTransition
import io.reactivex.Scheduler
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.Callable
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mu.KLogging

open class PurpleApplication : Application(), KioskApp, AppComponentProvider {

    init {
        // Runs during construction, before onCreate and before any injected field is set.
        CrashReporter.initialize(this)
    }

    /**
     * The lateinit fields below stay unset until getAppComponent().inject(this) in onCreate, and
     * reading one earlier throws UninitializedPropertyAccessException. Provider-typed fields defer
     * obtaining their object until get() is called rather than at injection time.
     */
    @Inject
    override lateinit var kioskContext: KioskContext

    @Inject
    lateinit var appInitializationManager: AppInitializationManager

    @Inject
    lateinit var configProvider: Provider<AppConfigurationManager>

    @Inject
    lateinit var deviceIdManagerProvider: Provider<DeviceIdManager>

    @Inject
    lateinit var appStatusRepositoryProvider: Provider<AppStatusRepository>

    @Inject
    lateinit var appResourcesManagerProvider: Provider<ResourceManager>

    @Inject
    lateinit var presenterManagerProvider: Provider<PresenterManager>

    @Inject
    lateinit var contentAccessCheckDelegateProvider: Provider<ContentAccessCheckDelegate>

    @Inject
    lateinit var pushManagerProvider: Provider<PushManager>

    @Inject
    lateinit var appLifecycleServiceProvider: Provider<AppLifecycleService>

    @Inject
    lateinit var purpleManager: PurpleManager

    @Inject
    lateinit var purplePushListener: PurplePushListener

    @Inject
    lateinit var ratingManager: RatingManager

    @Inject
    lateinit var dynamicConfigManager: PurpleDynamicConfigManager

    @Inject
    lateinit var appLifecycleObserver: AppLifecycleObserver

    /**
     * Created on the first read and reused afterwards. The default lazy is synchronized, so
     * concurrent first reads still yield a single instance.
     */
    private val pushComponentLazy: Lazy<PushComponent> = lazy {
        DefaultPushComponent(this@PurpleApplication)
    }
    private val pushComponent: PushComponent
        get() = pushComponentLazy.value

    /**
     * Building the app component reads pushComponent, so the push component always exists before
     * the graph, and each is built at most once.
     */
    private val appComponentLazy: Lazy<AppComponent> = lazy {
        DaggerAppComponent.builder()
            .application(this@PurpleApplication)
            .pushComponent(pushComponent)
            .build()
    }

    override fun getAppComponent(): AppComponent {
        return appComponentLazy.value
    }

    override fun openIssueWithAccessCheck(
        activity: Activity,
        issueId: String,
        contentExtrasBundle: Bundle?,
        transitionType: TransitionType
    ) {
        // Resolved from the provider on each call instead of being held as a field instance.
        val contentAccessCheckDelegate = contentAccessCheckDelegateProvider.get()
        // The check yields one Boolean. True opens the presenter with a one-element list holding
        // issueId, and false passes the id to handleAccessDenied. An error only logs a warning, so
        // nothing is opened.
        contentAccessCheckDelegate.checkAccess(issueId)
            .subscribe(
                Consumer<Boolean> { hasAccess ->
                if (hasAccess) {
                    openPresenterActivity(activity, listOf(issueId), contentExtrasBundle, transitionType)
                } else {
                    contentAccessCheckDelegate.handleAccessDenied(issueId)
                }
            },
                Consumer<Throwable> { e ->
                    logger.warn("Error while checking for access to open content with id {}:", issueId, e)
                }
            )
    }

    override fun openPresenterActivity(
        activity: Activity,
        issueIds: List<String>,
        contentExtrasBundle: Bundle?,
        transitionType: TransitionType
    ) {
        // The same transitionType goes both into the intent and to the launch helper.
        val intent = PurplePresenterActivity.createIntent(this, issueIds, contentExtrasBundle, transitionType)
        startActivityWithTransition(activity, intent, transitionType)
    }

    companion object : KLogging() {
        /**
         * Runs once when the class is first initialized, before any instance exists. Both RxJava
         * hooks are therefore installed before the constructor or onCreate can create schedulers
         * or subscriptions.
         */
        init {
            // Main thread scheduler posts asynchronous messages to the main looper.
            RxAndroidPlugins.setInitMainThreadSchedulerHandler(object : Function<Callable<Scheduler>, Scheduler> {
                override fun apply(schedulerCallable: Callable<Scheduler>): Scheduler {
                    // The default scheduler callable passed in is ignored, and every request for
                    // the main-thread scheduler gets this looper-backed one.
                    return AndroidSchedulers.from(Looper.getMainLooper(), true)
                }
            })

            // Handle errors that RxJava could not deliver to a subscriber
            RxJavaPlugins.setErrorHandler(object : Consumer<Throwable> {

                // Classifies the error after unwrapping. An UndeliverableException yields its
                // cause, or itself if it has no cause, and then unwrapCause is applied. I/O
                // failures and interruptions are dropped after the warning. Null-pointer,
                // illegal-argument and illegal-state errors go to the current thread's uncaught
                // exception handler. Anything else is logged to CrashReporter and rethrown.
                override fun accept(e: Throwable) {
                    logger.warn(
                        "Undeliverable exception received: {}", e.message, e
                    )
                    var error = if (e is UndeliverableException) {
                        e.cause ?: e
                    } else {
                        e
                    }
                    // A failed content load is classified by the error its DownloadException wraps.
                    error = error.unwrapCause()
                    // Example: an UndeliverableException whose cause is an IOException becomes
                    // error = IOException here, so the handler returns after the warning and
                    // nothing is rethrown.
                    if (error is IOException) {
                        return
                    }
                    if (error is InterruptedException) {
                        return
                    }
                    val currentThread = Thread.currentThread()
                    // These are handed to the thread's handler instead of being thrown, so they
                    // take the same path as an uncaught crash, and the method returns without
                    // logging to CrashReporter.
                    if (error is NullPointerException || error is IllegalArgumentException) {
                        currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, error)
                        return
                    }
                    if (error is IllegalStateException) {
                        currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, error)
                        return
                    }

                    // The stack trace written is that of the original e, including any
                    // UndeliverableException wrapper, while the message shows the unwrapped error.
                    StringWriter().use { w ->
                        e.printStackTrace(PrintWriter(w))
                        CrashReporter.log(
                            String.format(
                                "Undeliverable exception received: %s:\n%s",
                                error, w
                            )
                        )
                    }

                    logger.warn("Undeliverable exception received, not sure what to do:", error)
                    // Wraps the original throwable, not the unwrapped one, so the thrown exception
                    // carries the full chain.
                    throw RuntimeException(e)
                }

            })
        }
    }

    /**
     * Returns three named groups, local, remote and modules, in declaration order, each filled
     * with addTask. This must run after inject. Injected fields such as kioskContext and
     * dynamicConfigManager are read immediately, while provider-backed ones are passed to their
     * tasks unresolved.
     */
    private fun createStartupTasks() = arrayOf(
        taskGroup("local") {
            // Passes the same cached push component that the app component was built with.
            addTask(this, InitializePushComponent(pushComponent, getAppComponent().pushComponentDependencies()))
            addTask(this, InitializeAppDefaults(this@PurpleApplication))
            addTask(this, InitializeAppServices(this@PurpleApplication))
            addTask(this, InitializeLibraries)
            addTask(this, InitializeAppPreferences(this@PurpleApplication))
            addTask(this, InitializeDeviceId(deviceIdManagerProvider))
        },
        taskGroup("remote") {
            addTask(this, InitializeAppStatus(appStatusRepositoryProvider))
            addTask(this, InitializeAppResources(appResourcesManagerProvider))
            addTask(this, InitializeDynamicConfig(dynamicConfigManager))
            addTask(this, InitializeKioskContext(kioskContext))
            addTask(this, InitializePresenterManager(this@PurpleApplication, presenterManagerProvider))
        },
        taskGroup("modules") {
            addTask(this, InitializePushManager(pushManagerProvider, purplePushListener))
        }
    ).toList()

    override fun onCreate() {

        super.onCreate()
        initializeAppUtils(this)
        logger.info {
            "Creating purple app with version: ${getString(StringResources.app_version_name)} (${getString(StringResources.app_version_code)})"
        }
        // Must come before registerTaskGroups, because createStartupTasks reads injected fields
        // and would throw on unset lateinit properties.
        getAppComponent().inject(this)
        appInitializationManager.registerTaskGroups(createStartupTasks())
        // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, so onCreate returns
        // without waiting for the startup tasks. The returned job is neither kept nor cancelled.
        GlobalScope.launch {
            appInitializationManager.runTasks()
        }
    }

    override fun onLowMemory() {
        logger.info("onLowMemory")
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        // Only logs the level and delegates to the superclass; no caches are released here.
        logger.info("onTrimMemory[level={}]", level)
        super.onTrimMemory(level)
    }
}

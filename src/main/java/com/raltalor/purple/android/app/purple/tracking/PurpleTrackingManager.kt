/*
 * Sends app tracking events and user attributes to every tracking service whose class is named in
 * the app manifest's meta-data. Each call is filtered by that service's merged config, which is
 * read from tracking_config.json in the app resources or else from the bundled default. Config
 * loading runs off the main thread, and until the first load succeeds every track or attribute
 * call is queued. After the load, the queues are replayed on the main thread. Consent status from
 * the consent platform is pushed to each service at start-up and on every consent change.
 */
package com.raltalor.purple.android.app.purple.tracking

import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.AppResourcesManager
import com.raltalor.purple.android.app.consent.ConsentManagementPlatform
import com.raltalor.purple.android.app.errors.ErrorReporter
import com.raltalor.purple.android.app.logging.Logger
import com.raltalor.purple.android.app.purple.PurpleResources
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.app.push.PushManager
import com.raltalor.purple.android.app.tracking.TrackingConfig
import com.raltalor.purple.android.app.tracking.TrackingEvent
import com.raltalor.purple.android.app.tracking.TrackingManager
import com.raltalor.purple.android.app.tracking.TrackingService
import com.raltalor.purple.android.app.tracking.TrackingServiceConfig
import com.raltalor.purple.android.app.tracking.TrackingServiceContext
import com.raltalor.purple.android.app.tracking.action.ActionEvent
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.app.tracking.view.ViewEvent
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Deque
import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingDeque
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Works both as the app's TrackingManager and as a resources listener, so that a resource update
 * reloads the tracking config.
 */
class PurpleTrackingManager(
    private val application: Application,
    private val appResourcesManager: AppResourcesManager,
    private val appConfigurationManager: AppConfigurationManager,
    private val actionUrlManager: ActionUrlManager,
    private val pushManager: PushManager,
    private val errorReporter: ErrorReporter,
    private val consentManagementPlatform: ConsentManagementPlatform
) : TrackingManager, AppResourcesManager.ResourcesChangeListener {

    companion object : mu.KLogging()

    /**
     * A single Gson instance, shared by the resource-file reader and the default-config reader.
     */
    private val gsonLazy: Lazy<Gson> = lazy { Gson() }

    /**
     * One context is shared by all services and receives this manager as an argument. It must be
     * declared above trackingServices, because that initializer reads it during construction.
     */
    private val serviceContextLazy: Lazy<TrackingServiceContext> =
        lazy {
            TrackingServiceContext(
                application,
                this,
                appConfigurationManager,
                actionUrlManager,
                pushManager,
                consentManagementPlatform
            )
        }

    /**
     * Set to true only by a successful load and never reset afterwards. During a later reload,
     * calls keep going to the services with the previous config.
     */
    private var configLoaded = false

    /**
     * Holds an empty config until the first load replaces it.
     */
    private var trackingConfig = TrackingConfig()

    /**
     * Holds events of every subtype in one FIFO, so action, view and purchase events are replayed
     * in the order they arrived.
     */
    private val pendingEvents: Deque<TrackingEvent> = LinkedBlockingDeque()

    /**
     * Queues String attributes separately from Boolean ones. The two queues are drained one after
     * the other, so order is kept within each type but not across types.
     */
    private val pendingUserAttributes: Deque<Pair<String, String?>> = LinkedBlockingDeque()

    private val pendingBooleanUserAttributes: Deque<Pair<String, Boolean>> = LinkedBlockingDeque()

    /**
     * Built once, by reflection, at construction time. Later reloads change only the config, never
     * this list.
     */
    private val trackingServices: MutableList<TrackingService> = createTrackingServices().toMutableList()

    /**
     * The config already on disk is loaded now, and again on onAppResourcesChanged(true). Until it
     * has loaded, configLoaded stays false and every track or attribute call is queued.
     */
    init {
        // Registering here is what makes onAppResourcesChanged trigger a reload when resources
        // update.
        appResourcesManager.addListener(this)
        // Starts the load asynchronously, so the constructor returns before configLoaded can
        // become true.
        loadTrackingConfig()

        // onEach comes before debounce, so notifyConsentUpdated runs for each emitted change, and
        // the debounce only delays what reaches the collector. An exception caught by catch ends
        // the flow after it is logged.
        consentManagementPlatform.consentChanges()
            .onEach {
                notifyConsentUpdated()
            }
            .catch { e ->
                logger.warn { "Error in consent changes flow: ${e.message}" }
            }
            .debounce(1000)
            .launchIn(CoroutineScope(GlobalScope.coroutineContext + CoroutineName("TrackingConsentFlow")))

        // Pushes the current consent once at start, because the flow above may not emit until
        // consent actually changes.
        notifyConsentUpdated()
    }

    private val gson: Gson get() = gsonLazy.value

    private val serviceContext: TrackingServiceContext get() = serviceContextLazy.value

    /**
     * Each service gets the status for its own vendor id, so services belonging to different
     * vendors can receive different consent states.
     */
    private fun notifyConsentUpdated() {
        trackingServices.forEach { trackingService ->
            trackingService.onConsentUpdated(consentManagementPlatform.getConsentStatus(trackingService.getVendorId()))
        }
    }


    /**
     * Combines the "default" entry with the entry for configKey through
     * TrackingServiceConfig.merge. Either entry may be absent from the map.
     */
    private fun getMergedServiceConfig(configKey: String?): TrackingServiceConfig {
        return TrackingServiceConfig.merge(
            trackingConfig.getServiceConfigs()["default"],
            trackingConfig.getServiceConfigs()[configKey]
        )
    }

    /**
     * Prefers tracking_config.json from the app resources and falls back to the bundled raw
     * default only when that file is missing or is not a regular file.
     */
    private fun loadTrackingConfig() {
        val appResourceConfigMaybe =
            Maybe.fromCallable<TrackingConfig>(
                Callable { // read app resources config
                    // A null result here, or a path that is not a file, falls through to the null
                    // return below.
                    appResourcesManager.findResourceFile("tracking_config.json")
                        ?.let { trackingConfigFile ->
                            if (trackingConfigFile.isFile) {
                                // A malformed file does not fall back to the bundled default. It
                                // yields a fresh TrackingConfig() after the error is reported.
                                return@Callable try {
                                    InputStreamReader(
                                        FileInputStream(trackingConfigFile),
                                        Charsets.UTF_8
                                    ).use {
                                        TrackingConfig.fromMap(
                                            gson.fromJson(
                                                it,
                                                TrackingConfig.TrackingConfigTypeToken().type
                                            )
                                        )
                                    }
                                } catch (e: Exception) {
                                    // The error is both logged and sent to the error reporter,
                                    // with the file name attached.
                                    logger.error(e) {
                                        "Invalid tracking config found: ${e.message}"
                                    }
                                    errorReporter.report(
                                        ErrorReporter.FileReadError(
                                            "tracking_config.json",
                                            e
                                        )
                                    )
                                    TrackingConfig()
                                }
                            }
                        }
                    // Returning null makes Maybe.fromCallable complete empty, and that is what
                    // triggers switchIfEmpty to use the default config.
                    return@Callable null
                }
            )
        // Only JsonParseException is caught and wrapped here; any other failure passes through
        // unchanged. Either way the error reaches the subscriber's error callback, where it is
        // only logged. If this happens on the first load, configLoaded stays false and calls keep
        // queuing.
        val defaultAppResourceConfigSingle =
            Single.fromCallable(
                Callable { // read default config
                    try {
                        application.resources.openRawResource(
                            PurpleResources.defaultTrackingConfig
                        )
                            .use { inputStream ->
                                InputStreamReader(
                                    inputStream,
                                    Charsets.UTF_8
                                ).let {
                                    TrackingConfig.fromMap(
                                        gson.fromJson(
                                            it,
                                            TrackingConfig.TrackingConfigTypeToken().type
                                        )
                                    )
                                }
                            }
                    } catch (e: JsonParseException) {
                        logger.error(e) {
                            "Invalid default tracking config found: ${e.message}"
                        }
                        throw RuntimeException(e)
                    }
                }
            )
        // The file is read on the io scheduler. The result is applied on the main thread, so the
        // trackingConfig and configLoaded writes and the queue replay all happen there.
        appResourceConfigMaybe
            .switchIfEmpty(defaultAppResourceConfigSingle)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ trackingConfig: TrackingConfig ->
                this.trackingConfig = trackingConfig
                // This flag must be set before the replay. Otherwise each replayed call would see
                // configLoaded false, re-queue itself, and the while loops would never empty.
                this.configLoaded = true
                processPendingQueues()
            }, { e: Throwable ->
                logger.error(e) {
                    "Error while loading tracking config: ${e.message}"
                }
            })
    }

    /**
     * Finds every meta-data entry whose value equals the TrackingService marker string and treats
     * its key as a class name. Each class must have a public constructor that takes a
     * TrackingServiceContext. For example, with two marked keys where one class fails to load, the
     * failure is logged and a one-element list is returned.
     */
    private fun createTrackingServices(): List<TrackingService> {
        // find all tracking services
        val pm = application.packageManager
        val appInfo = pm.getApplicationInfo(
            application.packageName,
            PackageManager.GET_META_DATA
        )
        // With no meta-data bundle there are no services, and every track call then loops over an
        // empty list.
        val metaData = appInfo.metaData ?: return emptyList()
        val keys = metaData.keySet()
        val trackingServiceNames: MutableList<String> = ArrayList()
        for (key in keys) {
            if (metaData[key] == "com.raltalor.purple.android.tracking.TrackingService") {
                trackingServiceNames.add(key)
            }
        }
        if (trackingServiceNames.isEmpty()) {
            return emptyList()
        }

        // instantiate tracking services
        val trackingServices: MutableList<TrackingService> = ArrayList()
        val classLoader = application.classLoader
        trackingServiceNames.forEach { trackingServiceName ->
            try {
                // asSubclass throws if the class does not implement TrackingService. That
                // exception is caught below like a missing class or constructor.
                classLoader.loadClass(trackingServiceName).asSubclass(TrackingService::class.java)
                    .getConstructor(TrackingServiceContext::class.java)
                    .newInstance(serviceContext)
                    .let {
                        logger.info { "Created tracking service '${it.javaClass.simpleName}' with version '${it.getVersionInfo()}'" }
                        trackingServices.add(it)
                    }
            } catch (e: Exception) {
                Logger.error("Could not create tracking service '$trackingServiceName': ${e.message}", e)
            }
        }

        // add services to tracking manager
        return trackingServices
    }

    /**
     * Drains all events first, then all String attributes, then all Boolean attributes. poll()
     * returns null on an empty deque, which is why a null case is handled.
     */
    private fun processPendingQueues() {
        while (pendingEvents.isNotEmpty()) {
            when (val event = pendingEvents.poll()) {
                is ActionEvent -> trackActionEvent(event)
                is ViewEvent -> trackViewEvent(event)
                is PurchaseEvent -> trackPurchaseEvent(event)
                // Needed because poll() has a nullable result.
                null -> {} // ignore null event
                else -> logger.warn("Unknown event type: {}", event)
            }
        }
        while (pendingUserAttributes.isNotEmpty()) {
            pendingUserAttributes.poll()?.let { attribute ->
                setUserAttribute(attribute.first, attribute.second)
            }
        }
        while (pendingBooleanUserAttributes.isNotEmpty()) {
            pendingBooleanUserAttributes.poll()?.let { attribute ->
                setUserAttribute(attribute.first, attribute.second)
            }
        }
    }

    /**
     * A service receives the attribute only when its merged config has an entry for key. That
     * entry's enabled flag decides: true sends, false skips, and null defers to
     * isAttributesEnabled(). The entry's "name" parameter becomes the attribute name. For example,
     * enabled=null with attributes enabled and name "plan" calls setAttribute(key, "plan", value).
     */
    fun setUserAttribute(key: String, value: String?) {
        if (!configLoaded) {
            logger.debug("Queueing user attribute because config is not loaded yet: {} -> {}", key, value)
            // Nullable values are queued as-is and replayed unchanged.
            pendingUserAttributes.add(key to value)
            return
        }

        logger.debug { "setUserAttribute[key=$key, value=$value]" }

        for (trackingService in trackingServices) {
            try {
                // The config is merged again on every call and for every service, so a reloaded
                // config takes effect on the next call.
                getMergedServiceConfig(trackingService.getConfigKey()).let { serviceConfig ->
                    serviceConfig.getAttributes()[key]?.let { eventConfig ->
                        if (eventConfig.getEnabled() == true || (eventConfig.getEnabled() == null && serviceConfig.isAttributesEnabled())) {
                            // A "name" parameter of a non-String type makes this cast throw. The
                            // exception is logged below, and the remaining services still run.
                            val attributeName = eventConfig.getParameters()["name"] as String?
                            if (attributeName != null) {
                                trackingService.setAttribute(key, attributeName, value)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logger.error(e) {
                    "setUserAttribute[key=$key, value=$value][${trackingService.getName()}] Error during setAttribute: ${e.message}"
                }
            }
        }
    }

    /**
     * Uses the same lookup and enable rule as the String overload, but queues into its own deque
     * while the config is unloaded.
     */
    override fun setUserAttribute(key: String, value: Boolean) {
        if (!configLoaded) {
            logger.debug("Queueing user attribute because config is not loaded yet: {} -> {}", key, value)
            pendingBooleanUserAttributes.add(key to value)
            return
        }

        logger.debug { "setUserAttribute[key=$key, value=$value]" }

        for (trackingService in trackingServices) {
            try {
                getMergedServiceConfig(trackingService.getConfigKey()).let { serviceConfig ->
                    serviceConfig.getAttributes()[key]?.let { eventConfig ->
                        if (eventConfig.getEnabled() == true || (eventConfig.getEnabled() == null && serviceConfig.isAttributesEnabled())) {
                            val attributeName = eventConfig.getParameters()["name"] as String?
                            if (attributeName != null) {
                                trackingService.setAttribute(key, attributeName, value)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logger.error(e) {
                    "setUserAttribute[key=$key, value=$value][${trackingService.getName()}] Error during setAttribute: ${e.message}"
                }
            }
        }
    }

    /**
     * The event is matched against the merged config's actions by name. An event with no matching
     * entry is dropped for that service. This catch covers Throwable rather than Exception, so
     * even an Error from one service is logged and the loop continues.
     */
    override fun trackActionEvent(actionEvent: ActionEvent) {
        if (!configLoaded) {
            logger.debug { "Queuing event because config is not loaded yet: $actionEvent" }
            pendingEvents.add(actionEvent)
            return
        }

        logger.debug { "trackActionEvent[actionEvent=$actionEvent]" }

        for (trackingService in trackingServices) {
            try {
                getMergedServiceConfig(trackingService.getConfigKey()).let { serviceConfig ->
                    serviceConfig.getActions()[actionEvent.getName()]?.let { eventConfig ->
                        if (eventConfig.getEnabled() == true || (eventConfig.getEnabled() == null && serviceConfig.isActionsEnabled())) {
                            trackingService.trackAction(
                                actionEvent,
                                eventConfig
                            )
                        }
                    }
                }
            } catch (e: Throwable) {
                logger.error(e) {
                    "trackActionEvent[actionEvent=$actionEvent][${trackingService.getName()}] Error during trackAction: ${e.message}"
                }
            }
        }
    }

    /**
     * Applies the same gating as action events, but uses the views map and isViewsEnabled() as the
     * fallback.
     */
    override fun trackViewEvent(viewEvent: ViewEvent) {
        if (!configLoaded) {
            logger.debug("Queuing event because config is not loaded yet: {}", viewEvent)
            pendingEvents.add(viewEvent)
            return
        }

        logger.debug { "trackViewEvent[viewEvent=$viewEvent]" }

        for (trackingService in trackingServices) {
            try {
                getMergedServiceConfig(trackingService.getConfigKey()).let { serviceConfig ->
                    serviceConfig.getViews()[viewEvent.getName()]?.let { eventConfig ->
                        if (eventConfig.getEnabled() == true || (eventConfig.getEnabled() == null && serviceConfig.isViewsEnabled())) {
                            trackingService.trackView(
                                viewEvent,
                                eventConfig
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                logger.error(e) {
                    "trackViewEvent[viewEvent=$viewEvent][${trackingService.getName()}] Error during trackView: ${e.message}"
                }
            }
        }
    }

    /**
     * Applies the same gating as action events, but uses the purchases map and
     * isPurchasesEnabled() as the fallback.
     */
    override fun trackPurchaseEvent(purchaseEvent: PurchaseEvent) {
        if (!configLoaded) {
            logger.debug("Queuing event because config is not loaded yet: {}", purchaseEvent)
            pendingEvents.add(purchaseEvent)
            return
        }

        logger.debug { "trackPurchaseEvent[purchaseEvent=$purchaseEvent]" }

        for (trackingService in trackingServices) {
            try {
                getMergedServiceConfig(trackingService.getConfigKey()).let { serviceConfig ->
                    serviceConfig.getPurchases()[purchaseEvent.getName()]?.let { eventConfig ->
                        if (eventConfig.getEnabled() == true || (eventConfig.getEnabled() == null && serviceConfig.isPurchasesEnabled())) {
                            trackingService.trackPurchase(
                                purchaseEvent,
                                eventConfig
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                logger.error(e) {
                    "trackPurchaseEvent[purchaseEvent=$purchaseEvent][${trackingService.getName()}] Error during trackPurchase: ${e.message}"
                }
            }
        }
    }

    /**
     * Returns a snapshot copy, so callers cannot change the internal list.
     */
    override fun getTrackingServices() = trackingServices.toList()

    /**
     * Reloads only when changed is true. configLoaded remains true during the reload, so calls are
     * not queued while the new config loads.
     */
    override fun onAppResourcesChanged(changed: Boolean) {
        if (changed) {
            logger.debug("App resources changed, reloading tracking config")
            loadTrackingConfig()
        }
    }

    // errors while loading app resources are ignored here
    override fun onAppResourcesError(e: Exception) {
    }

    /**
     * Returns false when the manifest marks no services or when every marked service failed to
     * instantiate.
     */
    override fun hasTrackingServices(): Boolean {
        return trackingServices.isNotEmpty()
    }

    /**
     * Forwards the deep link to every service directly, with no config, consent or configLoaded
     * check and no queuing.
     */
    override fun handleDeepLink(uri: Uri) {
        trackingServices.forEach {
            it.handleDeepLink(uri)
        }
    }
}

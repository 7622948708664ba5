package com.raltalor.purple.android.app.purple.tracking

import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.AppResourcesManager
import com.raltalor.purple.android.app.consent.ConsentManagementPlatform
import com.raltalor.purple.android.app.errors.ErrorReporter
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.app.push.PushManager
import com.raltalor.purple.android.app.tracking.TrackingService
import com.raltalor.purple.android.app.tracking.TrackingServiceConfig.EventConfig
import com.raltalor.purple.android.app.tracking.TrackingServiceContext
import com.raltalor.purple.android.app.tracking.action.ActionEvent
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.app.tracking.view.ViewEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.emptyFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurpleTrackingManagerTest {

    /** A tracking plugin that records what reaches it. */
    class RecordingService(context: TrackingServiceContext) : TrackingService(context) {
        /**
         * The manager creates this class from its metadata entry, so it records into the
         * companion's calls list rather than into a field the test would have to find.
         */
        override fun getName() = "recording"
        override fun getVersionInfo() = "1"
        /**
         * This vendor id is the one the consent fake approves, so the service gets consent true.
         */
        override fun getVendorId() = "vendor"
        override fun getConfigKey() = "recording"
        override fun onConsentUpdated(consentGiven: Boolean) { calls += "consent:$consentGiven" }
        /**
         * Records the name argument, which the tests expect to be the config's parameters.name
         * rather than the attribute key.
         */
        override fun setAttribute(key: String, name: String, value: String?) { calls += "attr:$name=$value" }
        override fun setAttribute(key: String, name: String, value: Boolean) { calls += "attr:$name=$value" }
        override fun trackAction(event: ActionEvent, eventConfig: EventConfig) { calls += "action:${event.name}" }
        override fun trackView(event: ViewEvent, eventConfig: EventConfig) { calls += "view:${event.name}" }
        override fun trackPurchase(event: PurchaseEvent, eventConfig: EventConfig) { calls += "purchase:${event.name}" }
        override fun handleDeepLink(uri: Uri) { calls += "link:$uri" }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The fake resources manager resolves every name under filesDir, so the manager reads this
     * file.
     */
    private val configFile = File(app.filesDir, "tracking_config.json")
    /**
     * File names passed to ErrorReporter.report.
     */
    private val reported = mutableListOf<String>()
    /**
     * Set when the manager registers with the fake resources manager. loadConfig calls it.
     */
    private var listener: AppResourcesManager.ResourcesChangeListener? = null

    @Before
    fun setUp() {
        // calls is static and shared across tests, so it is emptied before each one.
        calls.clear()
        // Work scheduled on the IO scheduler runs on the calling thread, so loading finishes
        // within the call that starts it.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    /**
     * Restores the default schedulers for the next test.
     */
    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * A dynamic proxy for interface T whose every method throws with the method's name, so any
     * call a test did not plan for fails at once.
     */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("unused: ${m.name}") } as T

    private fun manager(withService: Boolean = true): PurpleTrackingManager {
        if (withService) {
            // Declares RecordingService in the application metadata, with its class name as the
            // key and the tracking service type as the value.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
                Bundle().apply { putString(RecordingService::class.java.name, "com.raltalor.purple.android.tracking.TrackingService") }
        }
        // Delegates to the throwing proxy, so findResourceFile and addListener are the only
        // members that may be used.
        val resources = object : AppResourcesManager by unused() {
            override fun findResourceFile(resourceName: String?) = File(app.filesDir, resourceName!!)
            override fun addListener(listener: AppResourcesManager.ResourcesChangeListener) { this@PurpleTrackingManagerTest.listener = listener }
        }
        val cmp = object : ConsentManagementPlatform {
            override fun consentChanges() = emptyFlow<Unit>()
            // Consent is given only to the vendor id that RecordingService reports.
            override fun getConsentStatus(vendorId: String) = vendorId == "vendor"
        }
        val errors = object : ErrorReporter {
            override fun report(error: ErrorReporter.FileReadError) { reported += error.fileName }
        }
        // The action URL and push managers are throwing proxies, so these paths must stay
        // untouched.
        return PurpleTrackingManager(app, resources, AppConfigurationManager(app), unused<ActionUrlManager>(), unused<PushManager>(), errors, cmp)
    }

    private fun loadConfig() {
        // Tells the manager the resources changed, as ResourceManager does after a download, then
        // idles the main looper so the load and the held events finish.
        listener!!.onAppResourcesChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun queuesUntilConfigLoadsThenTracksOnlyWhatTheMergedConfigEnables() {
        configFile.writeText(
            """{"default": {"actionsEnabled": true,
                  "actions": {"opened": {}, "off": {"enabled": false}},
                  "views": {"shown": {}, "hidden": {}},
                  "attributes": {"HAS_BOOKMARKS": {"enabled": true, "parameters": {"name": "has_bookmarks"}}}},
                "recording": {"views": {"shown": {"enabled": true}}}}"""
        )
        val manager = manager()
        listOf("opened", "off", "unlisted").forEach { manager.trackActionEvent(ActionEvent(it)) }
        listOf("shown", "hidden").forEach { manager.trackViewEvent(ViewEvent(it)) }
        manager.setUserAttribute("HAS_BOOKMARKS", true)
        // Before loading, only the consent call has reached the service. The events are held back.
        assertEquals(listOf("consent:true"), calls)

        loadConfig()

        // opened passes through actionsEnabled, off is switched off, and unlisted has no entry. Of
        // the views, only shown passes, because the recording section enables it. The attribute
        // arrives under its parameters name.
        assertEquals(listOf("consent:true", "action:opened", "view:shown", "attr:has_bookmarks=true"), calls)
    }

    /** Made after the resources notice has gone out (or when the update failed), it tracks by the config on disk. */
    @Test
    fun aManagerMadeLaterTracksByTheConfigOnDisk() {
        configFile.writeText("""{"default": {"views": {"shown": {"enabled": true}}, "attributes": {"HAS_BOOKMARKS": {"enabled": true, "parameters": {"name": "has_bookmarks"}}}}}""")
        val manager = manager()
        manager.trackViewEvent(ViewEvent("shown"))
        manager.setUserAttribute("HAS_BOOKMARKS", true)
        // There is no listener call here: idling alone lets the manager read the file already on
        // disk.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("consent:true", "view:shown", "attr:has_bookmarks=true"), calls)
    }

    @Test
    fun brokenConfigFileIsReportedAndTracksNothing() {
        // Not JSON, so parsing the config fails.
        configFile.writeText("not json")
        val manager = manager()
        shadowOf(Looper.getMainLooper()).idle()
        manager.trackActionEvent(ActionEvent("opened"))

        assertEquals(listOf("tracking_config.json"), reported)
        // The action tracked after the failed load does not reach the service.
        assertEquals(listOf("consent:true"), calls)
    }

    @Test
    fun withoutDeclaredServicesTracksNothing() {
        // There is no config file, and below there is no metadata entry either.
        configFile.delete()
        val manager = manager(withService = false)
        loadConfig()
        manager.trackActionEvent(ActionEvent("opened"))

        assertFalse(manager.hasTrackingServices())
    }

    companion object {
        /**
         * Static so that the RecordingService the manager creates can reach it.
         */
        val calls = mutableListOf<String>()
    }
}

/*
 * Runs ResourceManager against the stub server from StatusFixture, which serves a temporary copy
 * of the stub data, and records each listener notice in events. Each test calls updateResources
 * and checks the returned result, the notices, the files under resourcesDir and the stub's request
 * log. The locale lookup is checked by switching the JVM default locale, and tearDown puts the
 * default back.
 */
package com.raltalor.purple.android.app.purple.status

import android.app.Application
import com.raltalor.purple.android.app.AppResourcesManager
import com.raltalor.purple.android.app.config.AppConfig
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceManagerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var fixture: StatusFixture
    private lateinit var manager: ResourceManager
    /**
     * Holds the Boolean from onAppResourcesChanged and the Exception from onAppResourcesError in
     * the order they arrive, so a test can assert the exact sequence of notices.
     */
    private val events = mutableListOf<Any>()
    /**
     * Captured when the test instance is built, so tearDown can restore the default after a test
     * changes it.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        // A fresh folder for each test, so each test's stub serves and rewrites its own copy of
        // the data.
        fixture = StatusFixture(tmp.newFolder("data"))
        manager = ResourceManager(fixture.app, fixture.preferences, fixture.config, fixture.urlBuilder, fixture.connectivity, fixture.client)
        manager.addListener(object : AppResourcesManager.ResourcesChangeListener {
            override fun onAppResourcesChanged(changed: Boolean) { events += changed }
            override fun onAppResourcesError(e: Exception) { events += e }
        })
    }

    @After
    fun tearDown() {
        // Stops the server the fixture started in its init, which frees its port for the next
        // test's fixture.
        fixture.stub.stop()
        Locale.setDefault(locale)
    }

    @Test
    fun downloadsUnpacksAndLooksUpByLocale() {
        // Lets a status fetch finish before resources are requested. await fails the test on an
        // error or after its timeout.
        fixture.await(fixture.repository().status.firstOrError())

        assertTrue(fixture.await(manager.updateResources(true)).isSuccess)
        // Exactly one notice, and it says the resources changed.
        assertEquals(listOf<Any>(true), events)

        Locale.setDefault(Locale.GERMANY)
        // With a German default locale the lookup lands in the de folder. relativeTo strips
        // resourcesDir, so only the folder and the name are compared.
        assertEquals(File("de", "email_feedback_subject.mustache"), manager.findResourceFile("email_feedback_subject.mustache")!!.relativeTo(manager.resourcesDir))
        Locale.setDefault(Locale.US)
        // For Locale.US the same name resolves to the default folder.
        assertEquals(File("default", "email_feedback_subject.mustache"), manager.findResourceFile("email_feedback_subject.mustache")!!.relativeTo(manager.resourcesDir))
        assertTrue(manager.exists("tracking_config.json"))

        // The download carries the default parameters once: the interceptor leaves it alone.
        val download = fixture.stub.requests().single { it.startsWith("GET /app/resources") }
        assertEquals(1, Regex("appId=").findAll(download).count())

        // Up to date now: no second download.
        assertTrue(fixture.await(manager.updateResources(true)).isSuccess)
        // The count covers the whole request log, so a second download by either call would make
        // it 2.
        assertEquals(1, fixture.stub.requests().count { it.startsWith("GET /app/resources") })
    }

    @Test
    fun failedDownloadReportsAndIsRetried() {
        // Points the resources URL at app/missing under the stub's base URL, so the download
        // fails.
        fixture.config.setAppConfig(AppConfig(fixture.config.getBaseUrl() + "app/missing", 5))

        assertFalse(fixture.await(manager.updateResources(true)).isSuccess)
        // The failure reaches the listener as a single error notice and no changed notice.
        assertTrue(events.single() is Exception)
        // Nothing is unpacked from the failed attempt.
        assertFalse(manager.exists("tracking_config.json"))

        // With the working URL restored, the next update downloads and unpacks, so one failure
        // does not block later attempts.
        fixture.config.setAppConfig(AppConfig(fixture.config.getBaseUrl() + "app/resources", 5))
        assertTrue(fixture.await(manager.updateResources(true)).isSuccess)
        assertTrue(manager.exists("tracking_config.json"))
    }
}

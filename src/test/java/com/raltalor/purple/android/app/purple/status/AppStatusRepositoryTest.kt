/*
 * Tests AppStatusRepository's status check against a StatusFixture that supplies the stub server,
 * configuration, connectivity flag and canned response codes. Each test gets a new fixture over a
 * temporary data folder; each status.blockingFirst() call waits for the first status the stream
 * emits. The tests cover an OK answer applying the app config, 403, 426 with its update URL, an
 * unexpected 500, and the offline cases, where a cached answer is replayed, a locale change is
 * reported or OFFLINE is returned. The last test runs AppStatusChecker on a plain activity and
 * follows the update prompt to the update URL.
 */
package com.raltalor.purple.android.app.purple.status

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppStatusRepositoryTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var fixture: StatusFixture
    private lateinit var repository: AppStatusRepository
    /**
     * Saved so tearDown can restore the default locale that the locale test changes.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        // TemporaryFolder gives each test its own empty folder and deletes it afterwards.
        fixture = StatusFixture(tmp.newFolder("data"))
        repository = fixture.repository()
    }

    @After
    fun tearDown() {
        fixture.stub.stop()
        Locale.setDefault(locale)
    }

    @Test
    fun okAppliesTheConfigAndSendsTheDefaultParameters() {
        val status = repository.status.blockingFirst()

        assertEquals(AppGuardResponseCode.OK, status.responseCode)
        assertEquals(fixture.config.getBaseUrl() + "app/resources", fixture.config.getAppConfig()!!.resourcesUrl)
        assertEquals(1700000000000, fixture.config.getAppConfig()!!.resourcesLastModified)
        val request = fixture.stub.requests().single()
        // The request line carries appId, appToken and releaseMode as query parameters, and
        // exactly one request was made.
        assertTrue(request, request.startsWith("GET /app/status?appId=purple-demo&appToken=demo-token&releaseMode=test"))
    }

    @Test
    fun forbiddenSetsNoConfig() {
        fixture.answer(403)

        assertEquals(AppGuardResponseCode.FORBIDDEN, repository.status.blockingFirst().responseCode)
        assertNull(fixture.config.getAppConfig())
    }

    @Test
    fun updateRequiredCarriesTheUrlAlsoWhenOffline() {
        fixture.answer(426)
        // The first check is online, so the 426 answer and its update URL are kept.
        assertEquals(fixture.updateUrl(), repository.status.blockingFirst().updateUrl)

        fixture.connected = false
        val offline = repository.status.blockingFirst()

        assertEquals(AppGuardResponseCode.UPDATE_REQUIRED, offline.responseCode)
        assertEquals(fixture.updateUrl(), offline.updateUrl)
        // Only the first, online check reached the stub; the offline check answered from the kept
        // 426.
        assertEquals(1, fixture.stub.requests().size)
    }

    @Test
    fun offlineReplaysTheCachedConfigOnlyForTheSameLocale() {
        Locale.setDefault(Locale.US)
        val online = repository.status.blockingFirst()
        fixture.connected = false

        // Offline, the config from the earlier online check is returned again.
        assertEquals(online.appConfig, repository.status.blockingFirst().appConfig)
        Locale.setDefault(Locale.GERMANY)
        // After the default locale changes, the kept config is not replayed and LOCALE_CHANGED is
        // reported.
        assertEquals(AppGuardResponseCode.LOCALE_CHANGED, repository.status.blockingFirst().responseCode)
    }

    @Test
    fun unexpectedCodeWithoutCacheIsAnErrorAndOfflineWhenDisconnected() {
        fixture.answer(500)
        assertEquals(AppGuardResponseCode.ERROR, repository.status.blockingFirst().responseCode)

        fixture.connected = false
        // With no kept answer, a 500 gives ERROR when connected and OFFLINE when disconnected.
        assertEquals(AppGuardResponseCode.OFFLINE, repository.status.blockingFirst().responseCode)
    }

    @Test
    fun updatePromptOpensTheUpdateUrlAndClosesTheScreen() {
        fixture.answer(426)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        AppStatusChecker(repository).checkAppStatus(activity)
        // Polls for up to 10 seconds, idling the main looper every 10 ms, until the update dialog
        // has appeared.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The positive button opens the update URL.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(fixture.updateUrl()), intent.data)
        // Besides opening the URL, the prompt finishes the activity.
        assertTrue(activity.isFinishing)
    }
}

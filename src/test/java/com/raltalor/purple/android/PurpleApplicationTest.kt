/*
 * Starts the app against the stub backend and checks that start-up requested remote status,
 * resources and dynamic config in that order and registered for push. It also checks that it
 * stored the config value and chose the Purple kiosk, and that the launcher then shows the kiosk
 * title.
 */
package com.raltalor.purple.android

import android.os.Looper
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.stub.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurpleApplicationTest {

    @Test
    fun startsItsTaskGroupsAgainstTheBackendThenShowsTheKiosk() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)

        // Query strings are cut off so that requests compare by method and path only.
        val paths = stub.requests().map { it.substringBefore('?') }
        val remoteGroup = listOf("GET /app/status", "GET /app/resources", "GET /dynamic-config")
        // Filtering keeps the request order, so this checks the three calls' relative order while
        // ignoring any other requests.
        assertEquals(remoteGroup, paths.filter { it in remoteGroup })
        assertTrue(paths.contains("POST /push/register"))
        assertEquals("1", app.dynamicConfigManager.getString("onboarding_version"))
        assertTrue(app.kioskContext is PurpleKioskContext)

        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Purple Kiosk", activity.title)
    }

    companion object {
        /**
         * One stub server serves every test in the class; it is started before the first and
         * stopped after the last.
         */
        lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.stop()
    }
}

/*
 * Starts the full app with a kiosk activity, handles the feedback action URL and checks the mail
 * intent it produces: a SENDTO mailto intent whose recipient, subject and body come from the app's
 * configuration, resources and debug details. The intent is polled from the application's shadow,
 * with main-looper drains, for up to ten seconds, since it may arrive after the URL call returns.
 */
package com.raltalor.purple.android.app.purple.feedback

import android.content.Intent
import android.os.Looper
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.stub.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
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
class FeedbackActionUrlHandlerTest {

    @Test
    fun feedbackUrlStartsTheMailAppWithTheMailFromTheTemplates() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        // The activity is only built and set up; the started intent is looked up on the
        // application's shadow, not on the activity's.
        Robolectric.buildActivity(PurpleKioskActivity::class.java).setup()

        (app.kioskContext as PurpleKioskContext).actionUrlManagerProvider.get().handleActionUrl("purple://app/feedback/open")
        // If nothing is started before the deadline, intent stays null and the !! below fails the
        // test.
        var intent: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (intent == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(app).nextStartedActivity
        }

        assertEquals(Intent.ACTION_SENDTO, intent!!.action)
        assertEquals("mailto", intent.data!!.scheme)
        // Recipient from the bundled config; subject from the app resources' template (stubs/data/resources).
        assertArrayEquals(arrayOf("feedback@example.com"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("App feedback: Purple Kiosk 1.0.0 (1)", intent.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = intent.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body, body.contains("Purple Kiosk Version 1.0.0 (1) (Android)"))
        // DebugReportBuilder's details: the base version and the kiosk's debug info.
        assertTrue(body, body.contains("Base: 4.0.0 (400)\nKiosk: PurpleKioskContext"))
        // The body must show the same id the device id manager returns now, so that id has to stay
        // stable across calls.
        assertTrue(body, body.contains("Device ID: " + app.deviceIdManagerProvider.get().getDeviceId()))
    }

    companion object {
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

/*
 * Checks that starting the kiosk asks Play's review library for the review flow only once the
 * stored rating counters meet the thresholds, counting requests in Robolectric's log for the
 * PlayCore tag. The test waits for app start-up, starts the kiosk once with fresh counters, then
 * writes six sessions and a first start four days back into the "softbookmarks" preferences and
 * starts it again. An uncaught-exception handler on the test thread records any error the failed
 * request throws there.
 */
package com.raltalor.purple.android.app.purple.rating

import android.content.Context
import android.os.Looper
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.stub.StubServer
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The kiosk asks Play's review library for the review flow (it logs each request) once the thresholds are met. */
@RunWith(RobolectricTestRunner::class)
class RatingPromptTest {

    /**
     * Counts log lines of tag PlayCore that mention requestInAppReview; the count covers the whole
     * test, so 1 after the second start means the first start made none.
     */
    private fun reviewRequests() = ShadowLog.getLogsForTag("PlayCore").count { it.msg.contains("requestInAppReview") }

    private fun startKiosk() {
        // setup() runs the activity's create, start and resume; idling then runs the work they
        // posted.
        Robolectric.buildActivity(PurpleKioskActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun kioskAsksForAReviewOnceTheThresholdsAreMet() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        var uncaught: Throwable? = null
        // Keeps the last exception left uncaught on this thread, checked at the end.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> uncaught = e }

        startKiosk()
        assertEquals(0, reviewRequests())

        // Six sessions are more than 5 and four days more than 3, so both thresholds are met.
        app.getSharedPreferences("softbookmarks", Context.MODE_PRIVATE).edit()
            .putInt("RATING_PREF_SESSIONS", 6)
            .putLong("RATING_PREF_FIRST_START", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4))
            .commit()
        startKiosk()
        assertEquals(1, reviewRequests())
        // Robolectric has no Play Store: the failed request is logged, not thrown at the main thread.
        assertNull(uncaught)
    }

    /**
     * One stub server for the class, started before the first test and stopped after the last.
     */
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

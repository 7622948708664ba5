/*
 * Checks IssueOpener's wait-then-open behaviour by replacing its sources of state and tracking
 * with local test objects. Downloads is the kiosk's real content manager, with only
 * observeIssueState redirected to a PublishSubject, so the test controls which install states
 * arrive and when. The tracking service records each IssueOpenedEvent, and those records are the
 * only sign that an open happened. emit pushes one state and idles the main looper before any
 * assertion. The second half reuses the same subject after a cancel, to show that a cancelled
 * pending open is dropped.
 */
package com.raltalor.purple.android.kiosk.purple

import android.os.Looper
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.issues.IssueState
import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent
import com.raltalor.purple.android.kioskapi.tracking.item.TrackingItem
import com.raltalor.purple.android.kiosk.purple.tracking.events.issue.IssueOpenedEvent
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Opening an issue once readable: it opens on the first change into a readable state and only
 * once; a cancelled open never opens.
 */
@RunWith(RobolectricTestRunner::class)
class IssueOpenerTest {

    @Test
    fun opensOnceWhenReadableUnlessCancelled() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        val kiosk = app.kioskContext as PurpleKioskContext
        val states = PublishSubject.create<IssueState>()
        // Kotlin class delegation forwards every other call to the kiosk's own manager; only the
        // state stream is swapped for the subject.
        val downloads = object : IssueContentManager by kiosk.kioskManager.issueContentManager {
            override fun observeIssueState(contentId: String, contentVersion: Int): Observable<IssueState> = states
        }
        val opened = mutableListOf<String>()
        val tracking = object : KioskTrackingService {
            override fun trackView(key: String, value: Boolean) {}
            // Only opening events are counted; views, actions, items and other events are ignored.
            override fun trackEvent(event: TrackingEvent) { if (event is IssueOpenedEvent) opened += event.toString() }
            override fun trackAction(action: TrackingAction) {}
            override fun trackItem(item: TrackingItem) {}
        }
        // Everything except downloads and tracking comes from the running kiosk.
        val opener = IssueOpener(downloads, kiosk.downloadableIssueService, kiosk.kioskConfigurationManager, kiosk,
            tracking, kiosk.appLifecycleServiceProvider.get())
        val issue = kiosk.kioskManager.getIssue("dn-2024-03").blockingGet()

        // Arms a pending open; nothing is opened until a state arrives on the subject.
        opener.openIssueWhenAvailable(issue)
        emit(states, IssueInstallState.NOT_INSTALLED)
        // A NOT_INSTALLED state alone does not open the issue.
        assertEquals(0, opened.size)
        emit(states, IssueInstallState.PARTIALLY_INSTALLED)
        emit(states, IssueInstallState.COMPLETELY_INSTALLED)
        // After both the partial and the complete state there is exactly one open, so a second
        // readable state does not open it again.
        assertEquals(1, opened.size)

        opener.openIssueWhenAvailable(issue)
        // The cancel uses the issue id and comes before any state, so the later
        // COMPLETELY_INSTALLED finds nothing pending and the count stays at 1.
        opener.cancelIssueOpen(issue.id)
        emit(states, IssueInstallState.COMPLETELY_INSTALLED)
        assertEquals(1, opened.size)
    }

    private fun emit(states: PublishSubject<IssueState>, installState: IssueInstallState) {
        states.onNext(IssueState(installState = installState))
        // Idling the main looper lets work posted there run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}

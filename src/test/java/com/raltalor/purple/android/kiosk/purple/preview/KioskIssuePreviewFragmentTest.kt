/*
 * Walks the kiosk's issue preview through a Robolectric activity backed by the stub server. The
 * test clicks the March 2024 cover and waits for the preview's page list to show a download
 * button. A click while offline must bring up the offline dialog; a click once online must
 * download the issue and list its Cover and Teaser pages. A tap on a page must start the reader at
 * that page, and a tap inside the list below its pages must close the preview. The stub runs once
 * for the class, and the downloaded package is deleted at the end.
 */
package com.raltalor.purple.android.kiosk.purple.preview

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.AppStart.Companion.idleUntil
import com.raltalor.purple.android.AppStart.Companion.screenshot
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.kiosk.purple.KioskIssuesFragment
import com.raltalor.purple.android.kiosk.purple.OfflineDialog
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The issue preview screen, opened from the cover of an issue with a preview in the kiosk's list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
class KioskIssuePreviewFragmentTest {

    @Test
    fun thePreviewAsksForAConnectionThenDownloadsShowsItsPagesAPageOpensTheReaderThereAndATapBesideCloses() {
        // Startup must finish before the activity is built, since the kiosk's issue list is filled
        // from the started app.
        AppStart.awaitStartup(RuntimeEnvironment.getApplication() as PurpleApplication)
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        val issues = activity.findViewById<RecyclerView>(ViewIds.issues_recycler_view)
        // Each lookup lambda re-reads the list's current children on every call, so checks made
        // after idling see the rows bound at that moment rather than rows found earlier.
        val march = { children(issues).firstOrNull { it.findViewById<TextView>(ViewIds.title)?.text == "March 2024" } }
        idleUntil { march() != null }
        // The click goes to the cover view inside the row, the view that opens the preview.
        march()!!.findViewById<View>(ViewIds.scaled).performClick()

        // The safe cast yields null while another fragment still fills the container, so the waits
        // below keep polling instead of throwing.
        val preview = { activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) as? KioskIssuePreviewFragment }
        val pages = { preview()?.view?.findViewById<RecyclerView>(R.id.preview_list) }
        // Ready once some row is a ViewGroup holding a Button: the download button.
        idleUntil { pages()?.let(::children)?.any { it is ViewGroup && it.findViewById<Button>(ViewIds.button) != null } == true }
        // single() fails the test unless exactly one row carries a button.
        val download = { children(pages()!!).mapNotNull { it.findViewById<Button>(ViewIds.button) }.single() }
        // Offline, the download asks for a connection first.
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network is kept to be restored after the offline check; setting null makes
        // the shadow report no active network.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        download().performClick()
        // Dialogs are found by tag rather than by container id.
        idleUntil { activity.supportFragmentManager.findFragmentByTag(OfflineDialog.TAG) != null }
        (activity.supportFragmentManager.findFragmentByTag(OfflineDialog.TAG) as DialogFragment).dismiss()
        // With the saved network restored, the same button now starts the real download.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        download().performClick()
        val pageTitles = { pages()?.let(::children)?.mapNotNull { it.findViewById<TextView>(ViewIds.title)?.text?.toString() } }
        // The page titles appear only after the download; up to 30 seconds are allowed, and the
        // list must be exactly Cover then Teaser, in that order.
        idleUntil(30_000) { pageTitles() == listOf("Cover", "Teaser") }
        screenshot(activity.window.decorView, "target/issue-preview.png")
        val info = preview()!!.requireView().findViewById<View>(ViewIds.issueInfo)
        assertEquals("March 2024", info.findViewById<TextView>(ViewIds.title).text.toString())

        // Teaser is the second page, so the reader below must be asked for page index 1.
        children(pages()!!).first { it.findViewById<TextView>(ViewIds.title)?.text == "Teaser" }.performClick()
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity can still
        // take it on the next line.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val reader = shadowOf(activity).nextStartedActivity
        assertEquals(PurplePresenterActivity::class.java.name, reader.component!!.className)
        // The reader gets the preview's own issue id, not the issue's id dn-2024-03.
        assertEquals(listOf("dn-2024-03-preview"), reader.getStringArrayListExtra(PurplePresenterActivity.EXTRA_ISSUE_IDS))
        // The default of -1 tells a missing extra apart from page 0.
        assertEquals(1, reader.getIntExtra("extra_initial_page_index", -1))

        // A tap on the list beside its pages closes the preview: the kiosk's issues are back.
        val list = pages()!!
        // Both events share one down time and one point, 10 px above the list's bottom at its
        // middle, with the UP 50 ms later, so the list sees a single tap and not a drag.
        val time = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, list.width / 2f, list.height - 10f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, list.width / 2f, list.height - 10f, 0))
        // The preview must be gone and the issues fragment back, both at once.
        idleUntil { activity.supportFragmentManager.fragments.let { shown -> shown.none { it is KioskIssuePreviewFragment } && shown.any { it is KioskIssuesFragment } } }

        val kiosk = (activity.application as PurpleApplication).kioskContext as PurpleKioskContext
        // Removes the downloaded package so it does not stay on disk after this test.
        AppStart.deleteDownloads(kiosk)
    }

    /**
     * Children in layout order; for a RecyclerView these are only its attached rows.
     */
    private fun children(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }

    companion object {
        /**
         * The stub server is started once before all tests of the class and stopped after them.
         */
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}

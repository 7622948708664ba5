/*
 * Runs the issue list screen, KioskIssuesFragment, inside PurpleKioskActivity in a 1024 by 768 dp
 * configuration. The stub server serves a temporary copy of the stub data, so a test may rewrite
 * the kiosk feed without touching the originals. start waits for startup, builds the activity and
 * returns the single KioskIssuesFragment in it. texts and titles read labels only from the cards
 * the recycler currently has attached. The tests poll with idleUntil for list, download and sync
 * results, and they drive filtering, scrolling, connectivity and pull-to-refresh. They clean up
 * downloads and data in finally blocks. One test reroutes a stub path so that a download is held
 * back by a latch.
 */
package com.raltalor.purple.android.kiosk.purple

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.AppStart.Companion.idleUntil
import com.raltalor.purple.android.AppStart.Companion.screenshot
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.IssueDownloadState
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.content.ContentPackageState
import com.raltalor.purple.stub.PackageEndpoints
import com.raltalor.purple.stub.StubServer
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The kiosk's main screen, the issue list, in the kiosk activity over the stub kiosk. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class KioskIssuesFragmentTest {

    /**
     * Set by start; every helper that reads views goes through it.
     */
    private lateinit var activity: PurpleKioskActivity

    private fun start(): KioskIssuesFragment {
        AppStart.awaitStartup(RuntimeEnvironment.getApplication() as PurpleApplication)
        activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        // single fails if the activity holds no KioskIssuesFragment or more than one.
        return activity.supportFragmentManager.fragments.filterIsInstance<KioskIssuesFragment>().single()
    }

    private fun texts(id: Int): List<String> {
        val list = activity.findViewById<RecyclerView>(ViewIds.issues_recycler_view)
        // Only attached children are read, so cards scrolled off screen are missing; mapNotNull
        // skips children without that view, such as a card with no such label.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    private fun titles() = texts(ViewIds.title)

    @Test
    fun theMainScreenListsTheKiosksIssuesWithTheirCoversAndPrices() {
        start()
        // Waits until the five stub issues have cards.
        idleUntil { titles().size == 5 }
        val list = activity.findViewById<RecyclerView>(ViewIds.issues_recycler_view)
        // Each card has either a cover drawable set or no scaled cover view at all.
        idleUntil { (0 until list.childCount).all { list.getChildAt(it).findViewById<ImageView>(ViewIds.scaled)?.drawable != null || list.getChildAt(it).findViewById<View>(ViewIds.scaled) == null } }
        // At least one card must show a euro price before the screenshot.
        idleUntil { texts(ViewIds.button).any { it.contains("€") } }
        screenshot(activity.window.decorView, "target/kiosk-issues.png")
        // Prints titles with their button labels to the test log; zip stops at the shorter list.
        println(titles().zip(texts(ViewIds.button)))
        // The expected order as the stub kiosk lists it.
        assertEquals(listOf("Summer", "March 2024", "Spring", "February 2024", "January 2024"), titles())
    }

    @Test
    fun aChannelIssuesCardOpensItInTheReaderOnlyAndOnceAndADownloadedOneIsListedAsDownloaded() {
        val fragment = start()
        idleUntil { titles().size == 5 }
        // Filter position 1 lists nothing while nothing is downloaded, and position 0 lists all
        // five again.
        fragment.onItemSelected(null, null, 1, 1)
        idleUntil { titles().isEmpty() }
        fragment.onItemSelected(null, null, 0, 0)
        idleUntil { titles().size == 5 }

        val list = activity.findViewById<RecyclerView>(ViewIds.issues_recycler_view)
        // Finds the Spring card on each call; first throws if Spring is not attached.
        val button = { (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(ViewIds.title)?.text == "Spring" }.findViewById<Button>(ViewIds.button) }
        val kiosk = (activity.application as PurpleApplication).kioskContext as PurpleKioskContext
        // Spring is a City Guide (channel) issue: its card opens it in the reader, which loads it.
        val opensOnce = {
            button().performClick()
            idleUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == PurplePresenterActivity::class.java.name }
            shadowOf(activity).nextStartedActivity
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(null, shadowOf(activity).peekNextStartedActivity())
        }
        // opensOnce taps, takes the reader start, then sleeps half a second and idles so that a
        // late second start would show; none may follow.
        try {
            opensOnce()
            // Opening did not download anything: version 3 is still NOT_INSTALLED.
            assertEquals(IssueInstallState.NOT_INSTALLED, kiosk.getIssueContentManager().getIssueState("cg-spring", 3).installState)
            AppStart.download(kiosk, "cg-spring")
            // Once downloaded, the card's button reads Open.
            idleUntil { button().text.toString() == "Open" }
            opensOnce()

            fragment.onItemSelected(null, null, 1, 1)
            // With Spring downloaded, filter position 1 lists only Spring.
            idleUntil { titles() == listOf("Spring") }
        } finally {
            AppStart.deleteDownloads(kiosk)
        }
    }

    @Test
    fun theHeaderFollowsTheListsTopAndOfflineThePullIsOff() {
        val fragment = start()
        val contents = ((activity.application as PurpleApplication).kioskContext as PurpleKioskContext).contentManagerProvider.get()
        // Waits up to 20 seconds for the promo package the screen downloads before the header is
        // measured.
        idleUntil(20_000) { contents.getPackageState("promo-spring", 1) == ContentPackageState.Installed }
        val list = activity.findViewById<RecyclerView>(ViewIds.issues_recycler_view)
        val header = activity.findViewById<View>(ViewIds.kiosk_header)
        // Waits until the header is laid out and its height equals the height of the list's first
        // child.
        idleUntil { header.isShown && header.height > 0 && list.getChildAt(0)?.height == header.height }
        list.scrollBy(0, 30)
        shadowOf(Looper.getMainLooper()).idle()
        // A 30 px scroll moves the header up by the same amount, a translationY of -30.
        assertEquals(-30f, header.translationY)

        // Scrolling back puts the list at its top, where the pull is enabled.
        list.scrollBy(0, -30)
        shadowOf(Looper.getMainLooper()).idle()
        val swipe = activity.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)
        assertTrue(swipe.isEnabled)
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION makes the screen
        // disable the pull.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        try {
            activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(swipe.isEnabled)
        } finally {
            // Restores the original network and tells the screen again, even after a failure.
            shadowOf(connectivity).setActiveNetworkInfo(network)
            activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun theFilterSpinnerStaysShownWithSeveralFilters() {
        val fragment = start()
        idleUntil { titles().size == 5 }
        // The menu is prepared again (the action bar is hidden here, so the test prepares it).
        fragment.onPrepareOptionsMenu(shadowOf(activity).optionsMenu)
        // A local recursive search, depth-first, that returns the first Spinner in the tree or
        // null.
        fun spinner(view: View): Spinner? = view as? Spinner
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { spinner(group.getChildAt(it)) } }
        val spinner = spinner(activity.window.decorView)!!
        // More than one filter entry, and the spinner stays visible.
        assertTrue(spinner.adapter.count > 1)
        assertEquals(View.VISIBLE, spinner.visibility)
    }

    @Test
    fun eachPullAtTheListsTopSyncsTheKioskAgainAlsoAfterASyncThatChangedAnIssue() {
        val fragment = start()
        idleUntil { titles().size == 5 }
        val swipe = activity.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)
        // Counts kiosk sync requests the stub has received so far.
        val syncs = { AppStart.stub.requests().count { it.startsWith("GET /kiosk?") } }
        // The pulls come once the promo content the screen downloads is in (a sync during a
        // download of content outside the kiosk's issues fails); the first one's sync renames an issue.
        val contents = ((activity.application as PurpleApplication).kioskContext as PurpleKioskContext).contentManagerProvider.get()
        // Also waits for an empty entry list, so no download is in progress when the first pull
        // comes.
        idleUntil(20_000) { contents.getPackageState("promo-spring", 1) == ContentPackageState.Installed && contents.getPackageEntries().isEmpty() }
        // Writes to the temporary copy the stub serves; the original text is kept and restored in
        // finally.
        val kioskFile = File(data, "kiosk/kiosk.json")
        val kiosk = kioskFile.readText()
        kioskFile.writeText(kiosk.replace("\"January 2024\"", "\"January 2024 (updated)\""))
        try {
            // Two rounds: the second shows that a pull still syncs after a sync has changed an
            // issue.
            repeat(2) {
                assertTrue(swipe.isEnabled && !swipe.isRefreshing)
                // A pull down over the list at rest, from its top to its bottom, starts the refresh.
                val time = SystemClock.uptimeMillis()
                // The gesture presses at y 20, moves every 40 px from 40 up to the layout's
                // height, and lifts at height minus 1; a 700 px layout gets moves at 40 through
                // 680.
                val x = swipe.width / 2f
                swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 20f, 0))
                for (y in 40 until swipe.height step 40) swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y.toFloat(), 0))
                swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + swipe.height, MotionEvent.ACTION_UP, x, swipe.height - 1f, 0))
                assertTrue(swipe.isRefreshing)
                // The layout calls its listener, the fragment, once its spinner has settled;
                // Robolectric's stand-in for view animations ends none, so the test makes that call.
                val before = syncs()
                fragment.onRefresh()
                // Done when the sync count rose, the spinner stopped and the renamed title is
                // listed.
                idleUntil { syncs() > before && !swipe.isRefreshing && "January 2024 (updated)" in titles() }
            }
        } finally {
            // Puts the original kiosk text back even after a failure.
            kioskFile.writeText(kiosk)
        }
    }

    @Test
    fun aDownloadPausedFromItsCardResumesToInstalled() {
        start()
        idleUntil { titles().size == 5 }
        val kiosk = (activity.application as PurpleApplication).kioskContext as PurpleKioskContext
        val downloads = kiosk.getIssueContentManager()
        // Summer's archive is held back, so Spring's download waits in the queue; then it is served.
        val held = CountDownLatch(1)
        // Requests for Summer's package block until the latch opens, then get bytes read from the
        // stub's promo path for that bundle.
        AppStart.stub.route("/packages/purple-demo/cg-summer-main/") {
            // The wait is capped at 20 seconds so a stuck test cannot hold the server thread
            // forever.
            held.await(20, TimeUnit.SECONDS)
            PackageEndpoints.sendRange(it, URL("http://127.0.0.1:${StubServer.DEFAULT_PORT}/promo/purple-demo/cg-summer-main/1").readBytes())
        }
        // A tap once the card has heard the state the test waited for.
        val tap = { title: String, id: Int ->
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            AppStart.card(activity, title)!!.findViewById<Button>(id).performClick()
        }
        // The state of Spring's version 3 in the content manager.
        val spring = { downloads.getIssueState("cg-spring", 3) }
        // Both are channel issues, whose cards open the reader: their downloads start as the
        // cards' would.
        val download = { id: String -> downloads.addIssue(kiosk.downloadableIssueService.fetchIssueById(id).blockingGet()!!).blockingAwait() }
        try {
            // The request count before the downloads, so that only later requests are searched.
            val requests = AppStart.stub.requests().size
            download("cg-summer")
            idleUntil { AppStart.stub.requests().drop(requests).any { it.contains("cg-summer-main") } }
            download("cg-spring")
            // Spring waits in the queue behind the held Summer download.
            idleUntil { spring().downloadState == IssueDownloadState.QUEUED }

            // The secondary button pauses the queued download, which leaves the install
            // INCOMPLETE.
            tap("Spring", ViewIds.secondary_button)
            idleUntil { spring().downloadState == IssueDownloadState.PAUSED }
            assertEquals(IssueInstallState.INCOMPLETE, spring().installState)
            // Summer is released before Spring resumes, so the queue can move on.
            held.countDown()
            // A second tap resumes Spring, which must then install fully.
            tap("Spring", ViewIds.secondary_button)
            idleUntil(20_000) { kiosk.contentManagerProvider.get().getPackageState("cg-spring", 3) == ContentPackageState.Installed }
        } finally {
            // Releases the route again in case the test failed before the first countDown; a
            // countDown on an open latch has no effect.
            held.countDown()
            AppStart.deleteDownloads(kiosk)
        }
    }

    companion object {
        /** The stub's data, copied: a test changes the kiosk and puts it back. */
        private val data = createTempDirectory("kiosk").toFile().also { File("stubs/data").copyRecursively(it) }

        /**
         * Starts the stub on the default port over the copied data rather than over stubs/data
         * itself.
         */
        @BeforeClass @JvmStatic fun startStub() { AppStart.stub = StubServer.start(StubServer.DEFAULT_PORT, data.toPath()) }
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}

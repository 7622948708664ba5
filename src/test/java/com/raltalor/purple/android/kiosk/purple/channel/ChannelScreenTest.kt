/*
 * Drives the channel screen inside a started PurpleKioskActivity, against a local server whose
 * data copy also marks the first publication as a channel. Each test opens a ChannelFragment
 * through KioskFragmentFactory and the kiosk context, waits for the ViewPager to fill, and reads
 * the article views of the current page. The tests cover paging with the arrows and the action
 * URL, opening articles in PurplePresenterActivity or the login screen, and disposal of a retrying
 * load when the reader closes. They also cover pull to refresh following connectivity. Helpers
 * idle the main looper between steps, because fragment transactions and view updates run there.
 */
package com.raltalor.purple.android.kiosk.purple.channel

import com.raltalor.purple.android.AppStart.Companion.screenshot
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.github.amlcurran.showcaseview.ShowcaseView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.content.manager.unwrapCause
import com.raltalor.purple.android.kiosk.purple.KioskFragmentFactory
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementLoginFragment
import com.raltalor.purple.stub.PackageEndpoints
import com.raltalor.purple.stub.StubServer
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.io.File
import java.io.FileOutputStream
import kotlin.io.path.createTempDirectory
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The channel screen in the started app, over the stub's kiosk with both publications as channels
 * (the stub has City Guide as one): opened at a publication by the kiosk's fragment factory.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChannelScreenTest {

    private lateinit var kioskContext: PurpleKioskContext
    private lateinit var activity: PurpleKioskActivity

    @Before
    fun startApp() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        kioskContext = app.kioskContext as PurpleKioskContext
        // setup() takes the activity through create, start and resume, so its fragment container
        // exists before the tests show fragments.
        activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        idle()
    }

    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            // The data is copied to a temporary directory, so the channel property can be added
            // without changing stubs/data for other test classes.
            val data = createTempDirectory("channel").toFile()
            File("stubs/data").copyRecursively(data)
            val kioskFile = File(data, "kiosk/kiosk.json")
            val json = JsonParser.parseString(kioskFile.readText()).asJsonObject
            // Index 0 is the first publication in the file; giving it a channel property with
            // value true makes both publications channels.
            val news = json.getAsJsonArray("publications")[0].asJsonObject
            news.add("properties", JsonArray().apply { add(JsonObject().apply { addProperty("name", "channel"); addProperty("value", "true") }) })
            kioskFile.writeText(json.toString())
            // Serves the modified copy; this server is shared by all tests in the class and
            // stopped once after them.
            stub = StubServer.start(StubServer.DEFAULT_PORT, data.toPath())
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Tries up to 300 times, about six seconds of sleeps plus idling. On timeout it throws an
     * AssertionError that names what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun openChannel(publicationId: String?): ChannelFragment {
        // The looper is idled so the fragment transaction has run before the container is looked
        // up.
        kioskContext.showFragment(KioskFragmentFactory().createChannelFragment(publicationId))
        idle()
        val fragment = activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) as ChannelFragment
        // Waits until the pager's adapter has at least one page, as the channel list is filled
        // after the fragment is shown.
        waitFor("the channels") { pager(fragment).adapter!!.count > 0 }
        return fragment
    }

    private fun pager(fragment: ChannelFragment) = fragment.requireView().findViewById<ViewPager>(ViewIds.channel_view_pager)

    private fun visible(fragment: ChannelFragment, id: Int) = fragment.requireView().findViewById<View>(id).visibility == View.VISIBLE

    private fun articles(fragment: ChannelFragment): List<TextView> {
        val pager = pager(fragment)
        // The ViewPager keeps neighbouring pages as children too, so the shown page is the
        // ScrollView whose left edge equals currentItem times the pager width. For example, with
        // currentItem 1 and width 480 it is the child at left 480. single() fails if no child
        // matches or several do.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) as ScrollView }
            .single { it.left == pager.currentItem * pager.width }.getChildAt(0) as android.view.ViewGroup
        // Child 0 of the page's layout is skipped; the article views start at index 1.
        return (1 until page.childCount).map { page.getChildAt(it) as TextView }
    }

    @Test
    fun opensAtThePublicationWithArrowsIndicatorShowcaseAndTheChannelUrl() {
        val fragment = openChannel("city-guide")
        val pager = pager(fragment)
        // Both publications are in the pager in kiosk order, and opening at city-guide selects its
        // index, 1.
        assertEquals(listOf("daily-news", "city-guide"), (pager.adapter as ChannelPagerAdapter).publications.map { it.id })
        assertEquals(1, pager.currentItem)
        assertEquals("City Guide", activity.supportActionBar!!.title)
        assertEquals(listOf("Summer", "Spring"), articles(fragment).map { it.text.toString() })
        assertTrue(visible(fragment, ViewIds.channel_page_indicator))
        assertTrue(visible(fragment, ViewIds.channel_previous))
        // Next is hidden on the last page and previous on the first, as the arrow checks before
        // and after the click show.
        assertFalse(visible(fragment, ViewIds.channel_next))
        // The showcase from the app resources' channel options, shown once.
        val showcase = showcaseView(activity.window.decorView)
        assertNotNull(showcase)
        screenshot(activity.window.decorView, "target/channel-screen.png")

        fragment.requireView().findViewById<View>(ViewIds.channel_previous).performClick()
        idle()
        assertEquals(0, pager.currentItem)
        assertEquals("Daily News", activity.supportActionBar!!.title)
        assertFalse(visible(fragment, ViewIds.channel_previous))
        assertTrue(visible(fragment, ViewIds.channel_next))

        // The channel URL of a shown publication scrolls to it; another is left to other handlers.
        val actionUrls = kioskContext.actionUrlManagerProvider.get()
        // handleActionUrl reports whether the URL was handled; city-guide's open URL moves the
        // pager from 0 back to 1.
        assertTrue(actionUrls.handleActionUrl("purple://kiosk/publication/city-guide/open"))
        idle()
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun aFreeArticleOpensInTheReaderAndAPaidOneShowsThePaywall() {
        // The showcase preference is set before the screen opens, so the showcase counts as
        // already shown.
        kioskContext.preferences.putBoolean(StringResources.pref_channel_showcase_shown, true)
        val fragment = openChannel("city-guide")
        articles(fragment).first { it.text == "Summer" }.performClick()
        idle()
        // Clicking an article starts the reader through the activity; the shadow records that
        // intent, which is read back here.
        val reader = shadowOf(activity).nextStartedActivity
        assertEquals(PurplePresenterActivity::class.java.name, reader.component!!.className)
        // The extras list all of the channel's issues in page order, not only the clicked one.
        assertEquals(listOf("cg-summer", "cg-spring"), reader.getStringArrayListExtra(PurplePresenterActivity.EXTRA_ISSUE_IDS))
        // The reader opens the channel's issues under the channel presenter and downloads the article.
        val presenter = Robolectric.buildActivity(PurplePresenterActivity::class.java, reader).setup()
        assertEquals("ChannelContentPresenter", presenter.get().componentGraph.getContentPresenter().getPresenterName())
        // Waits up to thirty seconds for the reader's pager to hold both issues.
        AppStart.idleUntil(30_000) { presenter.get().findViewById<ViewPager>(R.id.issue_pager).adapter?.count == 2 }
        // Its downloads (the article and the one beside it) end before the reader and they go.
        val issues = listOf("cg-summer", "cg-spring").map { kioskContext.downloadableIssueService.fetchIssueById(it).blockingGet()!! }
        AppStart.idleUntil(30_000) { issues.all { kioskContext.getIssueContentManager().getIssueState(it.contentId, it.version).installState == IssueInstallState.COMPLETELY_INSTALLED } }
        // The reader is torn down only after both issues have finished installing; deleteDownloads
        // then removes them for later tests.
        presenter.pause().stop().destroy()
        AppStart.deleteDownloads(kioskContext)

        // Moves back to the first publication by calling the fragment's click handler with the
        // previous arrow view.
        fragment.onClick(fragment.requireView().findViewById(ViewIds.channel_previous))
        idle()
        // Opening this paid article replaces the channel with the entitlement login fragment
        // instead of starting the reader.
        articles(fragment).first { it.text == "March 2024" }.performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) is EntitlementLoginFragment)
    }

    @Test
    fun closingTheReaderWhileTheNeighbouringIssueLoadsLeavesNoError() {
        kioskContext.preferences.putBoolean(StringResources.pref_channel_showcase_shown, true)
        // Spring's package is indexed (three reads: header, table of contents, its checksum); the
        // reads after that fail until the reader is closed, so its load of Spring waits to retry.
        val gate = CountDownLatch(1)
        fun springReads() = stub.requests().count { "cg-spring-main" in it }
        // indexed is the read count once Spring's three indexing reads are done. For example, with
        // 2 earlier reads it is 5, so from the sixth read on the route answers 503 while the gate
        // is closed.
        val indexed = springReads() + 3
        stub.route("/packages/purple-demo/cg-spring-main/") { exchange ->
            if (springReads() > indexed && gate.count > 0) StubServer.send(exchange, 503, "text/plain", ByteArray(0))
            else PackageEndpoints.sendRange(exchange, PackageEndpoints.buildArchive(stub.dataDir().resolve("packages/cg-spring-main")))
        }
        // Wraps the app's global RxJava error handler. Each error is recorded, and anything the
        // app's handler throws for it is collected separately, so the test can check the error was
        // handled without being rethrown.
        val appHandler = RxJavaPlugins.getErrorHandler()!!
        val received = CopyOnWriteArrayList<Throwable>()
        val rethrown = CopyOnWriteArrayList<Throwable>()
        RxJavaPlugins.setErrorHandler { e -> runCatching { appHandler.accept(e) }.onFailure { rethrown += it }; received += e }
        try {
            val fragment = openChannel("city-guide")
            articles(fragment).first { it.text == "Summer" }.performClick()
            idle()
            val presenter = Robolectric.buildActivity(PurplePresenterActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            // The load counts as waiting to retry once a Spring read past the index has happened
            // and some thread in a ContentBundleLoader frame is in TIMED_WAITING.
            waitFor("the reader's load of Spring, waiting to retry") {
                springReads() > indexed && Thread.getAllStackTraces().any { (thread, trace) ->
                    thread.state == Thread.State.TIMED_WAITING && trace.any { it.className.endsWith("ContentBundleLoader") }
                }
            }
            // Closing the reader here disposes the waiting load. The checks below expect exactly
            // one error, caused by an InterruptedException, which the app's handler accepts
            // without throwing.
            presenter.pause().stop().destroy()
        } finally {
            gate.countDown()
        }
        waitFor("the disposed load's error") { received.isNotEmpty() }
        // unwrapCause is applied to the cause of the single received error, so any wrapping around
        // the interruption is looked through.
        assertTrue(received.single().cause!!.unwrapCause() is InterruptedException)
        assertEquals(emptyList<Throwable>(), rethrown)
        AppStart.deleteDownloads(kioskContext)
    }

    @Test
    fun pullToRefreshSyncsTheKioskOnlyWhileOnline() {
        kioskContext.preferences.putBoolean(StringResources.pref_channel_showcase_shown, true)
        // A null publication id opens the channel screen without a chosen publication.
        val fragment = openChannel(null)
        val refresh = fragment.requireView().findViewById<SwipeRefreshLayout>(ViewIds.channel_swipe_refresh)
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // The current network info is kept so it can be restored after the offline check.
        val network = connectivity.activeNetworkInfo
        fun syncs() = stub.requests().count { it.startsWith("GET /kiosk") }

        // Clearing the active network and broadcasting CONNECTIVITY_ACTION puts the fragment
        // offline, which disables pull to refresh.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertFalse(refresh.isEnabled)
        val before = syncs()
        // onRefresh is called directly, bypassing the disabled layout; the half-second wait gives
        // any started sync time to reach the server.
        fragment.onRefresh()
        Thread.sleep(500)
        idle()
        assertEquals(before, syncs())

        shadowOf(connectivity).setActiveNetworkInfo(network)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertTrue(refresh.isEnabled)
        fragment.onRefresh()
        // Exactly one more GET /kiosk request is expected, and the refreshing indicator must have
        // been cleared once that request finished.
        waitFor("the refresh's sync") { syncs() == before + 1 && !refresh.isRefreshing }
    }

    /**
     * Depth-first search of the view tree, returning the first ShowcaseView found, or null if
     * there is none.
     */
    private fun showcaseView(view: View): ShowcaseView? = view as? ShowcaseView
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { showcaseView(group.getChildAt(it)) } }

}

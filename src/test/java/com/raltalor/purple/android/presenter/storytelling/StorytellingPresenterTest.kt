/*
 * Tests StorytellingPresenter alone on a plain Application. A real ContentManagerImpl loads from a
 * stub server on a free port, alongside a real ContentBundleLoader and a SoftBookmarkStore on
 * private preferences. Tracking, the issue service and the issue content manager are written by
 * hand. download installs the issue's package through the content manager. awaitState then idles
 * the main looper and polls the presenter's viewState until a wanted state arrives. Tracked events
 * go into a list that the tests check.
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.unused
import android.app.Application
import android.content.Context
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.app.purple.bookmarks.SoftBookmarkStore
import com.raltalor.purple.android.app.purple.bundle.ContentBundleLoader
import com.raltalor.purple.android.component.PresenterTracking
import com.raltalor.purple.android.component.tracking.PresenterAction
import com.raltalor.purple.android.component.tracking.PresenterEvent
import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.content.ContentPackageState
import com.raltalor.purple.android.content.PackageInstallState
import com.raltalor.purple.android.content.manager.ContentManagerImpl
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.PackageEntry
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.issues.IssueState
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.presenter.storytelling.StorytellingPresenter.ViewState
import com.raltalor.purple.android.presenter.storytelling.tracking.event.model.ContentLoadErrorEvent
import com.raltalor.purple.storytellingengine.android.StorytellingState
import com.raltalor.purple.stub.StubServer
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import java.net.ServerSocket
import java.nio.file.Paths
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

/** The reader's loading of one issue: downloaded package to content bundle, errors, reading position. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorytellingPresenterTest {

    /**
     * Binding port 0 yields a free port, and the socket is closed before the stub takes that port.
     * JUnit builds a new instance for each test, so each test gets its own stub, stopped in
     * stopStub.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val stub = StubServer.start(port, Paths.get("stubs", "data"))
    private val app = RuntimeEnvironment.getApplication()
    private val manager = ContentManagerImpl(app)
    private val events = ArrayList<PresenterEvent>()
    /**
     * Preferences private to the test, read back to check the reading position.
     */
    private val bookmarks = SoftBookmarkStore(app.getSharedPreferences("soft_test", Context.MODE_PRIVATE))

    @After
    fun stopStub() = stub.stop()

    /**
     * Version 1 is the version of the package added in download and of the package state polled
     * there.
     */
    private val issue = Issue().apply { id = "cg-spring-main"; version = 1; name = "City Guide Spring" }

    /** The issue's package, downloaded from the stub as the kiosk's content manager does it. */
    private fun download() {
        // The URL for each package is built from its id and version, under the stub's packages
        // path.
        manager.setUrlProvider { "http://127.0.0.1:$port/packages/purple-demo/${it.id}/${it.version}".toHttpUrl() }
        val storage = manager.getDefaultStorage().blockingGet()
        // The package is added in the UNKNOWN state; the loop below waits for it to become
        // Installed.
        val contentPackage = ContentPackage(issue.id, 1, 0, storage.id, PackageInstallState.UNKNOWN)
        manager.addPackage(storage, contentPackage, listOf(PackageBundle(issue.id, "${issue.id}.xar", -1, issue.id, 1)))
            .blockingAwait()
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 20 ms for up to 20 seconds; on timeout it returns without error, and the
        // test fails later when loading.
        while (manager.getPackageState(issue.id, 1) != ContentPackageState.Installed && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /**
     * known is the only issue the issue service can find. Passing null makes every lookup empty,
     * which is how the second load in the first test ends in an error.
     */
    private fun presenter(mode: PresenterMode, known: KioskIssue?) = StorytellingPresenter(
        mode, ContentBundleLoader(), Downloads(), bookmarks,
        object : PresenterTracking {
            override fun trackEvent(presenterEvent: PresenterEvent) { events += presenterEvent }
            override fun trackAction(presenterAction: PresenterAction) {}
        },
        object : DownloadableIssueService {
            // A null from the callable makes the Maybe complete empty rather than emit.
            override fun fetchIssueById(issueId: String) = Maybe.fromCallable<KioskIssue> { known?.takeIf { it.id == issueId } }
            override fun findIssueByAlias(alias: String) = Maybe.empty<KioskIssue>()
            override fun findIssueByExternalId(externalId: String) = Maybe.empty<KioskIssue>()
            override fun loadIssueByAlias(alias: String) = Maybe.empty<KioskIssue>()
            override fun loadIssueByExternalId(externalId: String) = Maybe.empty<KioskIssue>()
            override fun loadIssuesByIds(issueIds: List<String>) = Single.just(emptyList<KioskIssue>())
        },
        issue.id, issue.id, "City Guide Spring"
    )

    private fun awaitState(presenter: StorytellingPresenter, done: (ViewState) -> Boolean): ViewState {
        var state: ViewState? = null
        // state always holds the latest view state the presenter has emitted.
        val disposable = presenter.viewState.subscribe { state = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (!(state?.let(done) ?: false) && System.currentTimeMillis() < deadline) {
            // Idling the main looper lets emissions posted to the main thread reach the
            // subscriber.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        disposable.dispose()
        // Throws if nothing was emitted; otherwise returns the latest state even when done never
        // accepted it, so the caller's cast or assertion catches a timeout.
        return state!!
    }

    @Test
    fun aDownloadedIssueLoadsItsPagesAndAnUnknownOneShowsAnErrorAndIsTracked() {
        download()
        val presenter = presenter(PresenterMode.ISSUES, issue)
        presenter.load()
        // Waits past both loading states; the cast fails if the presenter ends in anything other
        // than Loaded.
        val loaded = awaitState(presenter) { it !is ViewState.Loading && it !is ViewState.LoadingContent } as ViewState.Loaded
        // The bundle's index lists the package's two pages by alias.
        assertEquals(listOf("cover", "markets"), loaded.contentBundle.index.contents.map { it.alias })

        val unknown = presenter(PresenterMode.ISSUES, null)
        unknown.load()
        assertTrue(awaitState(unknown) { it is ViewState.Error } is ViewState.Error)
        // The events list is shared by both loads, so exactly one event was tracked in all, a
        // ContentLoadErrorEvent from the failed load.
        assertEquals(listOf(ContentLoadErrorEvent::class.java), events.map { it.javaClass })
    }

    @Test
    fun theReadingPositionIsKeptInIssuesModeOnly() {
        // The state to keep says page 1.
        val state = StorytellingState().apply { putLong("page", 1) }
        // ARTICLES mode stores no reading position, so the bookmark lookup is empty.
        presenter(PresenterMode.ARTICLES, issue).updateStorytellingState(state)
        assertTrue(bookmarks.loadBookmark(issue.id).isEmpty.blockingGet())

        presenter(PresenterMode.ISSUES, issue).updateStorytellingState(state)
        // ISSUES mode stores the state as bytes under the issue id; decoding them gives page 1
        // back.
        assertEquals(1L, StorytellingState.fromByteArray(bookmarks.loadBookmark(issue.id).blockingGet()).getLong("page", 0))
    }

    /** The issue content manager as the reader uses it: the package is there, its content from the content manager. */
    private inner class Downloads : IssueContentManager by unused() {
        override fun addIssue(issue: KioskIssue) = Completable.complete()
        override fun observeIssueState(contentId: String, contentVersion: Int) =
            Observable.just(IssueState(IssueInstallState.PARTIALLY_INSTALLED))
        /**
         * Content info comes from the real content manager that download filled.
         */
        override fun getContentInfo(contentId: String): ContentInfo? = manager.getContentInfo(contentId)
    }
}

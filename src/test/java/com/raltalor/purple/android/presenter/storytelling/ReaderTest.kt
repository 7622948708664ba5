package com.raltalor.purple.android.presenter.storytelling

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The reader in the started app (the default store kiosk): a downloaded issue opens at its first page; next and previous move between its issues; a package that cannot be had shows an error banner; offline, an issue not downloaded shows the network banner, whose retry loads it once online. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderTest {

    private lateinit var stub: StubServer
    private lateinit var app: PurpleApplication
    private lateinit var kiosk: PurpleKioskContext

    @Before
    fun start() {
        stub = StubServer.start()
        app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        kiosk = app.kioskContext as PurpleKioskContext
        AppStart.idleUntil(20_000) { kiosk.downloadableIssueService.fetchIssueById("cg-spring").blockingGet() != null }
    }

    /** The app's content manager outlives the test's app: its packages go with the test. */
    @After
    fun stop() {
        kiosk.getIssueContentManager().getAllPackages().forEach { kiosk.contentManagerProvider.get().deletePackage(it.id).blockingAwait() }
        stub.stop()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun download(issueId: String) {
        val manager = kiosk.getIssueContentManager()
        val issue = kiosk.downloadableIssueService.fetchIssueById(issueId).blockingGet()!!
        manager.addIssue(issue).blockingAwait()
        AppStart.idleUntil(20_000) { manager.getIssueState(issue.contentId, issue.version).installState == IssueInstallState.COMPLETELY_INSTALLED }
    }

    private fun diagnose(reader: Activity) {
        println("Reader shows: " + texts(reader.window.decorView) + (if (reader.isFinishing) " (finishing)" else ""))
    }

    @Test
    fun aDownloadedIssueOpensAtItsFirstPage() {
        download("cg-spring")
        val kioskScreen = Robolectric.buildActivity(Activity::class.java).setup().get()

        app.openIssueWithAccessCheck(kioskScreen, "cg-spring", null, TransitionType.FADE)
        AppStart.idleUntil { shadowOf(kioskScreen).peekNextStartedActivity() != null }
        val reader = Robolectric.buildActivity(PurplePresenterActivity::class.java, shadowOf(kioskScreen).nextStartedActivity).setup().get()

        val root = reader.window.decorView
        try {
            AppStart.idleUntil(20_000) { texts(root).any { "City Guide" in it } }
        } finally {
            diagnose(reader)
        }
        assertTrue(texts(root).any { "Spring" in it })
        AppStart.screenshot(root, "target/reader-first-page.png")
    }

    @Test
    fun aPackageWhoseFilesAreGoneShowsAnErrorBannerToRetry() {
        download("cg-spring")
        kiosk.getIssueContentManager().getContentInfo("cg-spring")!!.folder.deleteRecursively()
        val intent = PurplePresenterActivity.createIntent(app, listOf("cg-spring"), null, TransitionType.FADE)
        val reader = Robolectric.buildActivity(PurplePresenterActivity::class.java, intent).setup().get()

        val root = reader.window.decorView
        try {
            AppStart.idleUntil(20_000) { texts(root).contains("Try again") }
        } finally {
            diagnose(reader)
        }
        assertTrue(texts(root).contains("Something went wrong"))
    }

    @Test
    fun offlineAnIssueNotDownloadedShowsTheNetworkBannerWhoseRetryLoadsIt() {
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val intent = PurplePresenterActivity.createIntent(app, listOf("cg-spring"), null, TransitionType.FADE)
        val reader = Robolectric.buildActivity(PurplePresenterActivity::class.java, intent).setup().get()

        val root = reader.window.decorView
        try {
            AppStart.idleUntil(20_000) { texts(root).contains("No connection") }
        } finally {
            connectivity.setActiveNetworkInfo(network)
            diagnose(reader)
        }
        reader.findViewById<Button>(R.id.v_error_button).performClick()
        try {
            AppStart.idleUntil(20_000) { texts(root).any { "City Guide" in it } }
        } finally {
            diagnose(reader)
        }
    }

    @Test
    fun nextAndPreviousPageMoveBetweenTheReadersIssues() {
        download("cg-spring")
        download("cg-summer")
        val intent = PurplePresenterActivity.createIntent(app, listOf("cg-spring", "cg-summer"), null, TransitionType.FADE)
        val reader = Robolectric.buildActivity(PurplePresenterActivity::class.java, intent).setup().get()
        val issues = reader.findViewById<ViewPager>(R.id.issue_pager)
        AppStart.idleUntil(20_000) { issues.adapter?.count == 2 }

        reader.actionUrlManager.handleActionUrl("pkapp:action/nextPage")
        val root = reader.window.decorView
        try {
            AppStart.idleUntil(20_000) { texts(root).any { "Summer" in it } }
        } finally {
            diagnose(reader)
        }
        assertEquals(1, issues.currentItem)
        AppStart.screenshot(root, "target/reader-next-issue.png")
        reader.actionUrlManager.handleActionUrl("pkapp:action/nextPage")
        assertEquals(1, issues.currentItem)
        reader.actionUrlManager.handleActionUrl("pkapp:action/previousPage")
        assertEquals(0, issues.currentItem)
        reader.actionUrlManager.handleActionUrl("pkapp:action/previousPage")
        assertEquals(0, issues.currentItem)
    }
}

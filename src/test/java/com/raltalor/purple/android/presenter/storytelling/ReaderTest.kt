/*
 * Runs the full reader, PurplePresenterActivity, in the started app, with native graphics so that
 * screenshots render, against the stub AppStart starts for the class. Tests download issues and
 * build the reader from the kiosk's open call or from createIntent. They then wait on the texts in
 * the reader's window and print those texts either way. Some tests change the environment under
 * the reader: one goes offline through the connectivity shadow, one swaps the kiosk context on the
 * issue fragment. Downloads are deleted after each test.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.AppStart.Companion.texts
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.commons.network.OfflineException
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice
import io.reactivex.Single
import org.junit.BeforeClass
import org.junit.AfterClass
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

    private lateinit var app: PurpleApplication
    private lateinit var kiosk: PurpleKioskContext

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        kiosk = app.kioskContext as PurpleKioskContext
        // Every test uses this issue, so start-up waits until the kiosk's lookup of it yields a
        // value.
        AppStart.idleUntil(20_000) { kiosk.downloadableIssueService.fetchIssueById("cg-spring").blockingGet() != null }
    }

    /** The app's content manager outlives the test's app: its packages go with the test. */
    @After
    fun stop() {
        // JUnit runs this after failed tests too, so no test sees another test's downloads.
        AppStart.deleteDownloads(kiosk)
    }

    private fun download(issueId: String) = AppStart.download(kiosk, issueId)

    /** Waits until the reader's texts satisfy [shown], printing what it shows either way. */
    private fun awaitShown(reader: Activity, shown: (List<String>) -> Boolean) {
        try {
            AppStart.idleUntil(20_000) { shown(texts(reader.window.decorView)) }
        } finally {
            // Printed in finally, so a timeout in idleUntil still shows what the reader had on
            // screen and whether it was closing.
            println("Reader shows: " + texts(reader.window.decorView) + (if (reader.isFinishing) " (finishing)" else ""))
        }
    }

    private fun openReader(vararg issueIds: String): PurplePresenterActivity {
        // Builds the reader's intent directly, skipping the kiosk's access check.
        val intent = PurplePresenterActivity.createIntent(app, issueIds.toList(), null, TransitionType.FADE)
        return Robolectric.buildActivity(PurplePresenterActivity::class.java, intent).setup().get()
    }

    @Test
    fun aDownloadedIssueOpensAtItsFirstPage() {
        download("cg-spring")
        // A plain activity plays the kiosk screen; the reader is built from the intent the open
        // call starts from it.
        val kioskScreen = Robolectric.buildActivity(Activity::class.java).setup().get()

        app.openIssueWithAccessCheck(kioskScreen, "cg-spring", null, TransitionType.FADE)
        AppStart.idleUntil { shadowOf(kioskScreen).peekNextStartedActivity() != null }
        val reader = Robolectric.buildActivity(PurplePresenterActivity::class.java, shadowOf(kioskScreen).nextStartedActivity).setup().get()

        val root = reader.window.decorView
        awaitShown(reader) { shown -> shown.any { "City Guide" in it } }
        assertTrue(texts(root).any { "Spring" in it })
        AppStart.screenshot(root, "target/reader-first-page.png")
        // The app's presenter manager names the open reader (for the feedback's debug details).
        assertEquals(listOf("KioskContentPresenter"), app.presenterManagerProvider.get().presenters.map { it.getPresenterName() })
    }

    @Test
    fun aPackageWhoseFilesAreGoneShowsAnErrorBannerToRetry() {
        download("cg-spring")
        // The package stays recorded but its files are deleted, so loading it fails.
        kiosk.getIssueContentManager().getContentInfo("cg-spring")!!.folder.deleteRecursively()
        val reader = openReader("cg-spring")

        // The error banner carries the retry button's text together with the message checked next.
        awaitShown(reader) { it.contains("Try again") }
        assertTrue(texts(reader.window.decorView).contains("Something went wrong"))
    }

    @Test
    fun offlineAnIssueNotDownloadedShowsTheNetworkBannerWhoseRetryLoadsIt() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the real network can be restored after the offline check.
        val network = connectivity.activeNetworkInfo
        // With no active network the app treats itself as offline while opening an issue that is
        // not downloaded.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val reader = openReader("cg-spring")

        try {
            awaitShown(reader) { it.contains("No connection") }
        } finally {
            // Restored in finally, so a timeout cannot leave the retry below, or later tests,
            // offline.
            shadowOf(connectivity).setActiveNetworkInfo(network)
        }
        // Back online, the banner's retry has to load and show the issue.
        reader.findViewById<Button>(R.id.v_error_button).performClick()
        awaitShown(reader) { shown -> shown.any { "City Guide" in it } }
    }

    @Test
    fun nextAndPreviousPageMoveBetweenTheReadersIssues() {
        download("cg-spring")
        download("cg-summer")
        val reader = openReader("cg-spring", "cg-summer")
        val issues = reader.findViewById<ViewPager>(R.id.issue_pager)
        // The issue pager has one item per issue; the test waits until both are in its adapter.
        AppStart.idleUntil(20_000) { issues.adapter?.count == 2 }

        // The action moves the issue pager to the second issue once the first issue's pages are
        // done.
        reader.actionUrlManager.handleActionUrl("pkapp:action/nextPage")
        awaitShown(reader) { shown -> shown.any { "Summer" in it } }
        assertEquals(1, issues.currentItem)
        AppStart.screenshot(reader.window.decorView, "target/reader-next-issue.png")
        reader.actionUrlManager.handleActionUrl("pkapp:action/nextPage")
        // A second nextPage at the last issue keeps the pager at item 1, and previousPage stops at
        // item 0 in the same way.
        assertEquals(1, issues.currentItem)
        reader.actionUrlManager.handleActionUrl("pkapp:action/previousPage")
        assertEquals(0, issues.currentItem)
        reader.actionUrlManager.handleActionUrl("pkapp:action/previousPage")
        assertEquals(0, issues.currentItem)
    }

    @Test
    fun aPurchaseLookupThatFailsOnResumeLeavesTheReaderOpen() {
        download("cg-spring")
        val controller = Robolectric.buildActivity(PurplePresenterActivity::class.java,
            PurplePresenterActivity.createIntent(app, listOf("cg-spring"), null, TransitionType.FADE)).setup()
        awaitShown(controller.get()) { shown -> shown.any { "City Guide" in it } }
        // The single StorytellingFragment sits one level down, among the child fragments of the
        // activity's fragments.
        val issue = controller.get().supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<StorytellingFragment>().single()
        // Offline, the lookup of the issue's price fails.
        issue.kioskContext = object : KioskContext by kiosk {
            // Delegation keeps every other member of the kiosk and its purchase manager; only the
            // price lookup fails, with OfflineException.
            override fun getKioskPurchasesManager() = object : KioskPurchasesManager by kiosk.purchaseManager {
                override fun loadPurchaseDetailsAsync(productIds: List<String>) = Single.error<Map<String, ProductPrice>>(OfflineException())
            }
        }
        val crashes = ArrayList<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // A failure the lookup fails to handle would reach this thread's uncaught-exception
        // handler; it is collected here instead, and the old handler comes back in finally.
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // Pausing and resuming makes the fragment look up the purchase again; idling runs that
            // lookup to its end.
            controller.pause().resume()
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        // Comparing with an empty list makes a failure print every throwable that was caught.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    companion object {
        /**
         * One stub serves every test in the class.
         */
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}

/*
 * Tests the kiosk's issue content manager: a download from the stub server, deletion, a local
 * import and a bought issue the server refuses. start() waits for startup, loads the kiosk so the
 * catalogue holds its issues, and registers a listener that appends every new IssueState to
 * states; stop() deletes the downloaded packages after each test. Helpers read an issue from the
 * catalogue, read its state by content id and version, and wait with a 20-second limit.
 */
package com.raltalor.purple.android.kiosk.purple.service

import android.os.Looper
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.app.IssueDownloadFailedCause
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.content.DownloadException
import com.raltalor.purple.android.content.PaymentRequiredException
import com.raltalor.purple.android.content.manager.database.PackageBundleUtils
import com.raltalor.purple.android.issues.DownloadProgressListener
import com.raltalor.purple.android.issues.IssueDownloadListener
import com.raltalor.purple.android.issues.IssueDownloadProgressListener
import com.raltalor.purple.android.issues.IssueState
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.android.kiosk.purple.billing.PurchaseType
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.BeforeClass
import org.junit.AfterClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The kiosk's downloads in the started app: its issues' packages from the stub server. */
@RunWith(RobolectricTestRunner::class)
class PurpleIssueContentManagerTest {

    private lateinit var kiosk: PurpleKioskContext
    /**
     * A getter, so each use asks the kiosk for its content manager again.
     */
    private val manager get() = kiosk.getIssueContentManager()
    /**
     * A thread-safe list, since the state listener may be called off the test thread while the
     * test reads the list.
     */
    private val states = CopyOnWriteArrayList<IssueState>()

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        kiosk = app.kioskContext as PurpleKioskContext
        // The kiosk is loaded before issue() reads the catalogue.
        kiosk.loadKiosk()
        manager.addIssueStateListener(object : DownloadProgressListener {
            override fun onIssueStateChanged(contentId: String, oldState: IssueState, newState: IssueState) {
                states += newState
            }
        })
    }

    /** The app's content manager outlives the test's app: its packages go with the test. */
    @After
    fun stop() {
        AppStart.deleteDownloads(kiosk)
    }

    /**
     * The double bang fails the test at once if the catalogue lacks the issue.
     */
    private fun issue(id: String): Issue = kiosk.catalogRepository.getIssue(id).blockingGet()!!

    private fun idleUntil(condition: () -> Boolean) = AppStart.idleUntil(20_000, condition)

    /**
     * States are kept per content id and version.
     */
    private fun state(issue: Issue) = manager.getIssueState(issue.contentId, issue.version)

    @Test
    fun aFreeIssueDownloadsToCompleteWithProgress() {
        val progress = CopyOnWriteArrayList<Int>()
        manager.addIssueDownloadProgressListener(object : IssueDownloadProgressListener {
            override fun onDownloadProgress(contentId: String, progress0: Int, downloaded: Long, total: Long) {
                // progress0 is the percent; the test waits until the last one is 100.
                progress += progress0
            }
        })
        val issue = issue("dn-2024-01")
        // Observed before the download starts, so the whole sequence of states is recorded.
        val observed = manager.observeIssueState(issue.contentId, issue.version).test()

        // blockingAwait returns once the issue is added; the finished install is awaited
        // separately.
        manager.addIssue(issue).blockingAwait()

        // Both the stored state and the last progress value are awaited, as they may arrive in
        // either order.
        idleUntil { state(issue).installState == IssueInstallState.COMPLETELY_INSTALLED && progress.lastOrNull() == 100 }
        assertEquals(100, state(issue).progressPercent)
        assertEquals(IssueInstallState.COMPLETELY_INSTALLED, states.last().installState)
        idleUntil { observed.values().lastOrNull()?.installState == IssueInstallState.COMPLETELY_INSTALLED }
        // No two neighbouring emissions are equal: each state is sent only when it changes.
        assertTrue(observed.values().zipWithNext().none { (a, b) -> a == b })
        observed.dispose()
        // The package is fetched by publication, content id with -main, and version 1.
        assertTrue(AppStart.stub.requests().any { it.contains("/packages/purple-demo/dn-2024-01-main/1") })
    }

    @Test
    fun deletingADownloadedIssueRemovesItsFiles() {
        val issue = issue("dn-2024-01")
        manager.addIssue(issue).blockingAwait()
        idleUntil { state(issue).installState == IssueInstallState.COMPLETELY_INSTALLED }
        // single() requires exactly one stored package for this issue.
        val contentPackage = manager.getAllPackages().single { it.id == issue.contentId }
        val folder = PackageBundleUtils.getPackageFolder(manager.getSelectedStorage(), contentPackage)
        assertTrue(folder.exists())

        manager.deleteIssue(issue).blockingAwait()

        // Checked right after blockingAwait: the delete removes the folder before it completes.
        assertFalse(folder.exists())
        // A deleted issue goes back to the default state.
        assertEquals(IssueState(), state(issue))
    }

    @Test
    fun aLocalIssueIsImportedWithoutDownloading() {
        val issue = issue("dn-2024-01")
        // The request count before the import; drop() below looks only at requests made after it.
        val requests = AppStart.stub.requests().size

        // The packages are read from the stub's data folder on disk.
        manager.addLocalIssue(issue, File("stubs/data/packages")).blockingAwait()

        // Installed as soon as the import completes, with no package request to the stub.
        assertEquals(IssueInstallState.COMPLETELY_INSTALLED, state(issue).installState)
        assertTrue(AppStart.stub.requests().drop(requests).none { "/packages/purple-demo/" in it })
    }

    @Test
    fun aBoughtIssueIsAskedForWithItsReceiptAndTheRefusalReachesTheListeners() {
        kiosk.billingManager.addTestPurchase(MARCH, PurchaseType.SINGLE_PURCHASE)
        kiosk.loadKiosk()  // the purchases take in the store's purchase
        val failures = CopyOnWriteArrayList<Throwable>()
        // Records every download failure the manager reports.
        manager.addIssueDownloadListener(object : IssueDownloadListener {
            override fun onDownloadFailed(contentId: String, throwable: Throwable) {
                failures += throwable
            }
        })
        val issue = issue("dn-2024-03")

        manager.addIssue(issue).blockingAwait()

        idleUntil { failures.isNotEmpty() }
        // The server's refusal arrives as a DownloadException whose cause is
        // PaymentRequiredException.
        assertTrue((failures.single() as DownloadException).cause is PaymentRequiredException)
        // The request for version 2 of the March package must carry the receipt in its query; the
        // log is printed if the check fails.
        assertTrue(AppStart.stub.requests().toString(), AppStart.stub.requests().any { "/packages/purple-demo/dn-2024-03-main/2?" in it && "receipt=" in it })
        idleUntil { state(issue).installState == IssueInstallState.INDEXING_FAILED }  // stored just after the listeners hear of it
        // The stored state names the payment as the cause.
        assertEquals(IssueDownloadFailedCause.PAYMENT_REQUIRED, state(issue).failedCause)
        // Bought outright, not through the entitlement: the package is kept.
        assertTrue(manager.getAllPackages().any { it.id == issue.contentId })
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
        private const val MARCH = "com.raltalor.demo.dailynews.2024_03"
    }
}

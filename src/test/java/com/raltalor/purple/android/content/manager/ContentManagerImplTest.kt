/*
 * Runs a real content manager against a stub HTTP server on a free local port, registering issue
 * packages and then polling their state while a listener records progress percentages and
 * failures. Each package's URL is built by the provider set in the initializer from the id and
 * version the manager passes in. The tests cover a full download checked file by file against the
 * stub's source files, stopping and deleting downloads, on-demand fetching of damaged files, and
 * failures for a missing payment, too little space and a corrupt archive. The `onProgress` hook is
 * shared state that a test can replace so it can act from inside the download's progress callback.
 */
package com.raltalor.purple.android.content.manager

import android.app.Application
import com.raltalor.purple.android.content.ContentPackageDownloadListener
import com.raltalor.purple.android.content.ContentPackageDownloader
import com.raltalor.purple.android.content.ContentPackageState
import com.raltalor.purple.android.content.DownloadException
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.FileState
import com.raltalor.purple.android.content.NotEnoughFreeSpaceException
import com.raltalor.purple.android.content.PackageInstallState
import com.raltalor.purple.android.content.PaymentRequiredException
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.ContentStorage
import com.raltalor.purple.android.content.manager.database.DownloadFailureCause
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.PackageBundleUtils
import com.raltalor.purple.stub.PackageEndpoints
import com.raltalor.purple.stub.StubServer
import com.raltalor.xar.HttpXarSource
import com.raltalor.xar.XarException
import java.io.File
import java.net.ServerSocket
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Issue packages downloaded from the stub server through the content manager and its downloader. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContentManagerImplTest {

    /**
     * Binds port 0 to get a free port, then closes the socket so that the stub can bind the same
     * port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val stub = StubServer.start(port, Paths.get("stubs", "data"))
    private val manager = ContentManagerImpl(RuntimeEnvironment.getApplication())
    private val storage = manager.getDefaultStorage().blockingGet()
    /**
     * The listener is called from the download's threads while the test thread reads these lists,
     * so both use copy-on-write lists.
     */
    private val progress = CopyOnWriteArrayList<Int>()
    private val failures = CopyOnWriteArrayList<Throwable>()
    /**
     * Runs on each progress callback; only the stop test replaces it.
     */
    private var onProgress: () -> Unit = {}

    init {
        // Each URL is `<stub>/packages/purple-demo/<id>/<version>`; the requests checked below
        // show that the id given here is the bundle id, so bundle `x-main` at version 1 maps to
        // `/packages/purple-demo/x-main/1`.
        manager.setUrlProvider { "${stub.baseUrl()}packages/purple-demo/${it.id}/${it.version}".toHttpUrl() }
        manager.registerDownloadListener(object : ContentPackageDownloadListener {
            override fun onDownloadProgress(contentPackage: ContentPackage, percentage: Int, bytesPerSecond: Long, secondsRemaining: Long) {
                progress += percentage
                onProgress()
            }

            override fun onDownloadFailed(contentPackageDownloader: ContentPackageDownloader, contentPackage: ContentPackage, throwable: Throwable) {
                failures += throwable
            }
        })
    }

    @After
    fun stopStub() = stub.stop()

    private fun StubServer.baseUrl() = "http://127.0.0.1:$port/"

    /**
     * Registers package `demo/<bundleId>` at version 1 with one bundle whose archive is
     * `<bundleId>.xar` and whose size is given as -1, and blocks until it is added. The tests only
     * wait for state after this, so downloading starts without any further call.
     */
    private fun issue(bundleId: String, inStorage: ContentStorage = storage): ContentPackage {
        val contentPackage = ContentPackage("demo/$bundleId", 1, 0, inStorage.id, PackageInstallState.UNKNOWN)
        manager.addPackage(inStorage, contentPackage, listOf(PackageBundle(bundleId, "$bundleId.xar", -1, contentPackage.id, 1)))
            .blockingAwait()
        return contentPackage
    }

    private fun state(contentPackage: ContentPackage) = manager.getPackageState(contentPackage.id, contentPackage.version)

    /**
     * Polls every 20 ms for up to 20 s, then asserts the condition one last time and puts the
     * state in the failure message.
     */
    private fun awaitState(contentPackage: ContentPackage, done: (ContentPackageState) -> Boolean): ContentPackageState {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done(state(contentPackage)) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return state(contentPackage).also { assertTrue("state $it", done(it)) }
    }

    private fun downloaded(bundleId: String) = issue(bundleId).also { awaitState(it) { s -> s == ContentPackageState.Installed } }

    private fun folder(contentPackage: ContentPackage) = PackageBundleUtils.getPackageFolder(storage, contentPackage)

    private fun sample(path: String) = File("stubs/data/packages", path)

    /**
     * Returns the okio SHA-1 of the whole file read into memory.
     */
    private fun File.sha1() = readBytes().toByteString().sha1()

    @Test
    fun freeIssueDownloadsToCompleteWithProgressAndMatchingFiles() {
        val contentPackage = downloaded("dn-2024-01-main")

        // The last report is 100, and the list equals its sorted copy, so the percentages never go
        // down.
        assertEquals(100, progress.last())
        assertEquals(progress.sorted(), progress)
        val files = manager.getFiles(contentPackage.id, 1)
        assertEquals(6, files.size)
        files.forEach { file ->
            assertEquals(FileState.COMPLETE, file.state)
            // Each downloaded file must hash the same as its source under the stub's data folder.
            assertEquals(file.path, sample(file.path).sha1(), File(folder(contentPackage), file.path).sha1())
        }
    }

    @Test
    fun stopCancelsTheRunningDownload() {
        var stopped: Boolean? = null
        // The hook clears itself so it runs only once. It stops the download from another thread
        // and keeps the download's callback thread busy until the state reads CANCELLING, and then
        // for another 100 ms, so the cancel lands while the download is still running.
        onProgress = {
            onProgress = {}
            Thread { stopped = manager.stopDownload("demo/cg-summer-main").blockingGet() }.start()
            val contentPackage = ContentPackage("demo/cg-summer-main", 1, 0, storage.id, PackageInstallState.UNKNOWN)
            awaitState(contentPackage) { (it as? ContentPackageState.Downloading)?.downloadState == DownloadState.CANCELLING }
            Thread.sleep(100)
        }
        val contentPackage = issue("cg-summer-main")

        // A stopped download goes back to QUEUED and paused; the test also waits for the stop call
        // to return its result.
        val state = awaitState(contentPackage) { (it as? ContentPackageState.Downloading)?.downloadState == DownloadState.QUEUED && stopped != null }
        assertEquals(true, stopped)
        assertTrue((state as ContentPackageState.Downloading).isPaused)
        assertTrue(manager.getFiles(contentPackage.id, 1).any { it.state != FileState.COMPLETE })
        // A cancel is not reported as a failure, and it leaves at least one file incomplete.
        assertTrue(failures.isEmpty())
    }

    @Test
    fun deleteRemovesTheFiles() {
        val contentPackage = downloaded("dn-2024-01-main")

        manager.deletePackage(contentPackage.id).blockingAwait()

        assertFalse(folder(contentPackage).exists())
        assertEquals(ContentPackageState.NotInstalled, state(contentPackage))
        assertTrue(manager.getFiles(contentPackage.id, 1).isEmpty())
    }

    @Test
    fun aPackageDeletedWhileItIsIndexedLeavesNoDownloadBehind() {
        val held = CountDownLatch(1)
        // Holds the index request for up to 10 s until the latch is released and then answers 503,
        // so the package stays in indexing while it is deleted.
        stub.route("/packages/purple-demo/cg-summer-main/") {
            held.await(10, TimeUnit.SECONDS)
            StubServer.send(it, 503, "text/plain", ByteArray(0))
        }
        val contentPackage = issue("cg-summer-main")
        awaitState(contentPackage) { it == ContentPackageState.Indexing(isQueued = false) }

        manager.deletePackage(contentPackage.id).blockingAwait()
        held.countDown()

        // The indexing fails after its package is gone; no download of it is left to sync.
        awaitState(contentPackage) { it == ContentPackageState.NotInstalled }
        // Gives any late work from the failed indexing time to run before checking that no entry
        // for the package is left.
        Thread.sleep(500)
        assertTrue(manager.getPackageEntries().none { it.contentId() == contentPackage.id })
    }

    @Test
    fun missingOrOverlongFileIsDownloadedOnDemand() {
        val contentPackage = downloaded("dn-2024-01-main")
        val path = "dn-2024-01-main/city.html"
        // One file is removed and marked MISSING; another keeps its bytes plus a trailing text and
        // is marked INCOMPLETE.
        File(folder(contentPackage), path).delete()
        manager.getDatabaseAccess().updateBundleFileState("dn-2024-01-main", path, FileState.MISSING)
        // A leftover file longer than its archive entry.
        val overlong = "dn-2024-01-main/cover.html"
        File(folder(contentPackage), overlong).appendText("left over")
        manager.getDatabaseAccess().updateBundleFileState("dn-2024-01-main", overlong, FileState.INCOMPLETE)

        for (name in listOf(path, overlong)) {
            // Asking for the file through the content info fetches it on demand; both files must
            // end up matching their sources and marked COMPLETE.
            val file = manager.getContentInfo(contentPackage.id)!!.getFile(name)

            assertEquals(name, sample(name).sha1(), file.sha1())
            assertEquals(FileState.COMPLETE, manager.getFiles(contentPackage.id, 1).single { it.path == name }.state)
        }
    }

    @Test
    fun paidIssueWithoutReceiptFailsAsPaymentRequired() {
        val contentPackage = issue("dn-2024-03-main")

        // With no receipt the stub refuses the paid package, so indexing fails as PAYMENT_REQUIRED
        // after the package URL was requested, and the one reported failure wraps a
        // PaymentRequiredException.
        assertEquals(ContentPackageState.IndexingFailed(DownloadFailureCause.PAYMENT_REQUIRED), awaitState(contentPackage) { it is ContentPackageState.IndexingFailed })
        assertTrue(stub.requests().toString(), stub.requests().any { it.contains("/packages/purple-demo/dn-2024-03-main/1") })
        assertTrue((failures.single() as DownloadException).cause is PaymentRequiredException)
    }

    @Test
    fun tooLittleFreeSpaceFailsTheDownload() {
        val full = object : ContentStorage(storage.id, storage.folder) {
            // Reports a fixed 104,857,600 bytes free, which this test expects to be less than the
            // issue needs, so the download ends FAILED for insufficient space.
            override fun getFreeSpace() = 100L * 1024 * 1024
        }
        val contentPackage = issue("dn-2024-01-main", full)

        val state = awaitState(contentPackage) { (it as? ContentPackageState.Downloading)?.downloadState == DownloadState.FAILED }
        assertEquals(DownloadFailureCause.INSUFFICIENT_SPACE, (state as ContentPackageState.Downloading).failureCause)
        assertTrue((failures.single() as DownloadException).cause is NotEnoughFreeSpaceException)
    }

    @Test
    fun xarReaderRejectsACorruptTocChecksum() {
        val archive = PackageEndpoints.buildArchive(Paths.get("stubs/data/packages/dn-2024-01-main"))
        // Reads an 8-byte big-endian length from offset 8 and adds 28 to it, then changes the byte
        // at that position, so the archive's checksum no longer matches.
        val heapStart = 28 + java.nio.ByteBuffer.wrap(archive, 8, 8).long.toInt()
        archive[heapStart] = (archive[heapStart] + 1).toByte()
        // The archive is served with range support, which the HTTP archive source uses to read
        // parts of the file.
        stub.route("/corrupt") { PackageEndpoints.sendRange(it, archive) }

        // Reading the entries must throw, and its message must mention the checksum.
        val error = assertThrows(XarException::class.java) { HttpXarSource("${stub.baseUrl()}corrupt", OkHttpClient()).entries }
        assertTrue(error.message, error.message!!.contains("checksum"))
    }
}

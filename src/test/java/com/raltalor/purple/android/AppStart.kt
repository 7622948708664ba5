package com.raltalor.purple.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.content.ContentManager
import com.raltalor.purple.android.content.ContentPackageState
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.stub.StubServer
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start, as README's start command runs it: the stub backend, then the app as Android
 * starts it (PurpleApplication and its start-up tasks), then the launcher activity; prints what the
 * screen shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        // As Android starts it: the launcher opens right away, while the start-up still runs.
        val controller = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup()
        awaitStartup(app)
        println("Stub server received: " + stub.requests())
        // The cards' descriptions are formatted in the background once the kiosk has synced.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        show(controller.get())
        // Only a dialog that is still showing is printed and saved.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog:")
            printTexts(dialog.window!!.decorView)
            screenshot(dialog.window!!.decorView, "target/start-dialog.png")
        }
    }

    companion object {
        /**
         * Shared by all tests of the class: started once before them and stopped after them.
         */
        lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.stop()

        /**
         * Runs the main looper until the app's start-up tasks are done. The content manager is the
         * process's and outlives a test's app: a download an earlier test left (the promo's, say)
         * fails the store kiosk's sync, as it has no issue in this app's catalog. Such a download
         * is let end; one that is left then (failed) is deleted, and the kiosk synced again.
         */
        fun awaitStartup(app: PurpleApplication) {
            // awaitTasks suspends, so it runs in a coroutine while this thread idles the main
            // looper. Blocking here would keep main-looper work from running.
            val done = GlobalScope.async { app.appInitializationManager.awaitTasks() }
            val deadline = System.currentTimeMillis() + 60_000
            while (!done.isCompleted && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // Fails the test after 60 s rather than hanging.
            check(done.isCompleted) { "start-up did not finish" }
            val kiosk = app.kioskContext as? PurpleKioskContext ?: return
            val contents = kiosk.contentManagerProvider.get()
            // Only a store kiosk (no catalog manager) with leftover packages needs the cleanup.
            if (kiosk.catalogKioskManager == null && contents.getPackageEntries().isNotEmpty()) {
                awaitDownloads(contents)
                // Deleted only after downloads end, as a running one writes on into a later
                // package with its id.
                contents.getPackageEntries().forEach { contents.deletePackage(it.contentId()).blockingAwait() }
                // Syncs again now that the leftover package no longer fails it.
                kiosk.loadKiosk()
            }
        }

        /** Downloads the kiosk's issue and waits until it is installed. */
        fun download(kiosk: PurpleKioskContext, issueId: String) {
            val manager = kiosk.getIssueContentManager()
            // !! fails the test at once if the stub does not know the issue.
            val issue = kiosk.downloadableIssueService.fetchIssueById(issueId).blockingGet()!!
            manager.addIssue(issue).blockingAwait()
            // Waits up to 20 s for the issue to be installed, then asserts that it was.
            idleUntil(20_000) { manager.getIssueState(issue.contentId, issue.version).installState == IssueInstallState.COMPLETELY_INSTALLED }
        }

        /**
         * Deletes every downloaded package: the app's content manager outlives a test's app. It waits
         * for the running downloads to end first, as one deleted while it runs writes on into the
         * package added next under its id.
         */
        fun deleteDownloads(kiosk: PurpleKioskContext) {
            val contents = kiosk.contentManagerProvider.get()
            awaitDownloads(contents)
            contents.getAllPackages().forEach { contents.deletePackage(it.id).blockingAwait() }
        }

        /** Runs the main looper (up to 20 s) until no download runs: none is queued, indexing or loading. */
        private fun awaitDownloads(contents: ContentManager) {
            fun running(): Boolean {
                // Only packages that have an entry count as downloads here.
                val downloads = contents.getPackageEntries().map { it.contentId() }
                return contents.getAllPackages().filter { it.id in downloads }.any {
                    val state = contents.getPackageState(it.id, it.version)
                    // A paused or failed download is not running, so the wait does not use up the
                    // 20 s on it.
                    state is ContentPackageState.Indexing ||
                        state is ContentPackageState.Downloading && !state.isPaused && state.downloadState != DownloadState.FAILED
                }
            }
            val deadline = System.currentTimeMillis() + 20_000
            // Returns at the deadline without failing; the caller goes on either way.
            while (running() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }

        /** The issue list's card of the issue titled [title], if the list shows it. */
        fun card(activity: Activity, title: String): View? {
            val list = activity.findViewById<RecyclerView>(ViewIds.issues_recycler_view) ?: return null
            // Only cards laid out as children are searched; a card scrolled off screen gives null.
            return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(ViewIds.title)?.text == title }
        }

        fun show(activity: Activity) {
            println("Screen: " + activity.javaClass.simpleName)
            (activity as? AppCompatActivity)?.supportActionBar?.title?.let { println("Title: $it") }
            val root = activity.window.decorView
            printTexts(root)
            screenshot(root, "target/start-screen.png")
        }

        /** Saves what [root] shows as a PNG at [path]. */
        fun screenshot(root: View, path: String) {
            // At least 1x1, as createBitmap rejects a zero width or height from a view not laid
            // out.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(path)
            // PNG is lossless, so the quality of 100 has no effect.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath} (${root.width}x${root.height})")
        }

        /** Runs the main looper until [condition] holds (or [timeoutMillis] pass), then asserts it. */
        /** What the web view's own client answers for [url], as the engine asks it for a page or an image. */
        fun serve(webView: WebView, url: String): WebResourceResponse? =
            shadowOf(webView).webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                // Given as a subresource GET without headers, so the client answers as it would
                // for an image.
                override fun isForMainFrame() = false
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })

        /**
         * Checks the condition once more after the loop, so a timeout fails the test.
         */
        fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMillis
            while (!condition() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertTrue(condition())
        }

        private fun printTexts(view: View) = texts(view).filter { it.isNotBlank() }.forEach { println("Text: $it") }

        /** The texts [view] shows, in order. */
        fun texts(view: View): List<String> = when {
            // Hidden and gone views, and everything under them, contribute no text.
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            // Depth first, in child index order.
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}

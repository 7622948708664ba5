/*
 * Each test waits for startup, builds a PurpleWebView in a plain activity and takes the bookmarks
 * bridge the view registered. The tests then call bridge methods directly with a callback id and
 * JSON arguments. The bridge answers by running a script in the page: answer() idles until the
 * last evaluated script names the id, and the tests check the resolve or reject text. One test
 * builds a second bridge on the same view and bookmark manager with a fake reader, so the
 * bookmark's fields come from the reader's page, and loads the stored thumbnail back.
 */
package com.raltalor.purple.android.app.purple.web.bookmark

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.web.PurpleWebView
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.component.BaseActivityCallbacks
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.presenter.storytelling.StorytellingDataSource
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

/** The bookmarks bridge on the app's web view, called as a page calls `_bookmarks`. */
@RunWith(RobolectricTestRunner::class)
class BookmarkJavaScriptInterfaceTest {

    private lateinit var webView: PurpleWebView
    private lateinit var bookmarks: BookmarkJavaScriptInterface

    @Before
    fun start() {
        AppStart.awaitStartup(RuntimeEnvironment.getApplication() as PurpleApplication)
        webView = PurpleWebView(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The view registers the bridge itself under BOOKMARKS_BRIDGE, and the test takes that
        // instance.
        bookmarks = shadowOf(webView).getJavascriptInterface(PurpleWebView.BOOKMARKS_BRIDGE) as BookmarkJavaScriptInterface
    }

    @After
    fun stop() {
        // Destroyed after each test, so the next test starts with a new view and a new bridge.
        webView.destroy()
    }

    /** The script the bridge ran in the page to answer [callbackId]. */
    private fun answer(callbackId: String): String {
        // The id is matched with its quotes, so waiting for b1 is not satisfied by an answer for
        // an id such as b10.
        AppStart.idleUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("\"$callbackId\"") == true }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun aPagesBookmarkIsStoredAndListed() {
        bookmarks.createBookmark("b1", """{"title":"Tides","description":"p. 4","issueId":"issue-7","issueType":"ARTICLE","imageUrl":"https://img.example/t.png"}""")
        val created = answer("b1")
        // The promise resolves with a bookmark that has a generated id. The next check relies on
        // the order in which the bridge writes the fields.
        assertTrue(created, created.startsWith("""PurpleBridge.resolvePromise("b1", {"bookmark":{"id":"""))
        assertTrue(created, created.contains(""""issueId":"issue-7","description":"p. 4","issueType":"ARTICLE""""))

        // The listing includes the bookmark stored just before in the same test.
        bookmarks.getBookmarks("b2")
        val listed = answer("b2")
        assertTrue(listed, listed.contains(""""title":"Tides","issueId":"issue-7""""))
        assertTrue(listed, listed.contains(""""imageUrl":"https://img.example/t.png""""))
    }

    @Test
    fun withoutAnIssueTypeThePromiseIsRejectedAsInvalid() {
        // The arguments carry no issueType.
        bookmarks.createBookmark("b3", """{"title":"Tides","description":"p. 4","issueId":"issue-7"}""")
        assertTrue(answer("b3").startsWith("""PurpleBridge.rejectPromise("b3", {"code":"INVALID_PARAMS","message":"No valid issueType provided""""))
    }

    @Test
    fun deletingAnUnknownBookmarkIsRejectedAsNotFound() {
        // No bookmark has this id.
        bookmarks.deleteBookmark("b4", """{"id":"nope"}""")
        assertTrue(answer("b4").startsWith("""PurpleBridge.rejectPromise("b4", {"code":"NOT_FOUND""""))
    }

    @Test
    fun inTheReaderTheShownPageIsBookmarkedWithItsScreenshotThatThePageCanLoad() {
        val reader = object : StorytellingDataSource {
            // A 4 by 4 screenshot. Its width is checked again once the thumbnail is read back.
            override suspend fun getScreenshotOfCurrentPage() = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            // The expected JSON at the assertion shows which of these content values reach the
            // bookmark.
            override suspend fun getContent() = Content("p3", "tides", "p3.html", 2, false, "all", emptyMap(), null, "III", "Read this", "https://x.example/p3")
            override suspend fun getIssue() = Issue().apply { id = "issue-9" }
            override fun getAppComponent() = object : BaseActivityCallbacks {
                override fun getMetadata() = emptyMap<String, String>()
                override fun getPresenterName() = "ChannelContentPresenter"
            }
        }
        // Built directly with the view's bookmark manager and this reader. The page passes only a
        // title and a description, so the other fields have to come from the reader.
        BookmarkJavaScriptInterface(webView, webView.bookmarkManager, reader)
            .createBookmark("b5", """{"title":"Tides","description":"p. 3"}""")

        val created = answer("b5")
        assertTrue(created, created.contains(""""issueId":"issue-9","description":"p. 3","issueType":"ARTICLE","pageId":"p3","pageLabel":"III","pageIndex":2,"hasSharing":true,"sharingText":"Read this","sharingUrl":"https://x.example/p3","imageUrl":"resource://bookmarks/"""))
        // A page loads the thumbnail by that link, from where the bookmark manager wrote it.
        val imageUrl = Regex(""""imageUrl":"([^"]+)"""").find(created)!!.groupValues[1]
        // AppStart.serve answers the link for the view, and the !! fails if nothing is served.
        val thumbnail = AppStart.serve(webView, imageUrl)!!
        // A width of 4 shows that the stored image is the reader's screenshot.
        assertEquals(4, BitmapFactory.decodeStream(thumbnail.data).width)
    }

    companion object {
        /**
         * A stub shared through AppStart, started once for the class.
         */
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}

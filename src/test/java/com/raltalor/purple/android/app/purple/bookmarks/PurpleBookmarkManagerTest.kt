/*
 * Exercises PurpleBookmarkManager against an in-memory Room BookmarkDatabase that allows
 * main-thread queries, with a tracking manager that records every action event and user attribute
 * it receives. The tests create bookmarks through each creation method and read them back through
 * suspend calls and RxJava queries by page and issue. They then delete them one by one, by page,
 * by issue, by id and all at once. Thumbnail files, the polled HAS_BOOKMARKS attribute and the
 * recorded event names are checked along the way.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.room.Room
import com.raltalor.purple.android.app.tracking.TrackingManager
import com.raltalor.purple.android.app.tracking.TrackingService
import com.raltalor.purple.android.app.tracking.action.ActionEvent
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.app.tracking.view.ViewEvent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurpleBookmarkManagerTest {

    /**
     * Keeps action events and attribute pairs in call order, so tests can check the event sequence
     * and the latest attribute; the other tracking calls do nothing.
     */
    private class RecordingTrackingManager : TrackingManager {
        val events = mutableListOf<ActionEvent>()
        val attributes = mutableListOf<Pair<String, Boolean>>()
        override fun trackActionEvent(actionEvent: ActionEvent) { events += actionEvent }
        override fun trackViewEvent(viewEvent: ViewEvent) = Unit
        override fun trackPurchaseEvent(purchaseEvent: PurchaseEvent) = Unit
        override fun setUserAttribute(key: String, value: Boolean) { attributes += key to value }
        override fun getTrackingServices(): List<TrackingService> = emptyList()
        override fun hasTrackingServices() = false
        override fun handleDeepLink(uri: Uri) = Unit
    }

    private val application = RuntimeEnvironment.getApplication()
    private val tracking = RecordingTrackingManager()
    /**
     * Each test instance gets a fresh database, closed after the test. Main-thread queries are
     * allowed because the tests call the manager directly on the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(application, BookmarkDatabase::class.java).allowMainThreadQueries().build()
    private val manager = PurpleBookmarkManager(application, database, tracking)

    @After
    fun close() = database.close()

    /**
     * Every bookmark carries the same custom data, so a read-back shows whether the map survived
     * storage.
     */
    private fun bookmark(issueId: String, page: Int) = manager.createEmptyBookmark().apply {
        this.issueId = issueId
        this.page = page
        customData = mapOf("k" to "v")
    }

    /**
     * The attribute arrives asynchronously, so this polls up to 200 times with 10 ms sleeps,
     * draining the main looper and checking only the latest attribute. If it never matches, the
     * final assertEquals fails showing the expected and actual pair.
     */
    private fun awaitHasBookmarks(expected: Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (tracking.attributes.lastOrNull() == ("HAS_BOOKMARKS" to expected)) return
            Thread.sleep(10)
        }
        assertEquals("HAS_BOOKMARKS" to expected, tracking.attributes.lastOrNull())
    }

    @Test
    fun createsObservesAndDeletesBookmarksWithTheirThumbnails() {
        val saved = manager.saveBookmarkWithThumbnail(bookmark("issue-1", 2), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))!!
        val thumbnail = File(saved.thumbnailPath!!)
        // The thumbnail goes into a bookmarks folder under filesDir, and its first four bytes
        // match the PNG signature.
        assertEquals(File(application.filesDir, "bookmarks"), thumbnail.parentFile)
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), thumbnail.readBytes().copyOf(4))
        runBlocking {
            manager.createBookmark(bookmark("issue-1", 3))
            manager.createBookmarkWithScreenshot(bookmark("issue-2", 2), null)
        }
        awaitHasBookmarks(true)

        // Three bookmarks exist, two of them on issue-1 (pages 2 and 3). So the page query for
        // page 2 finds only the first, and the issue query finds two.
        assertEquals(3, runBlocking { manager.getAllBookmarks() }.size)
        assertEquals(3, manager.observeAllBookmarks().blockingFirst().size)
        val onPage = manager.observeBookmarksForPage("issue-1", 2).blockingFirst().single()
        assertEquals(saved.id, onPage.id)
        assertEquals(mapOf("k" to "v"), onPage.customData)
        assertEquals(2, manager.observeBookmarksForIssue("issue-1").blockingGet().size)

        // Deleting the bookmark also deletes its thumbnail file, and deleting it again returns
        // false.
        assertTrue(manager.deleteBookmark(onPage))
        assertFalse(thumbnail.exists())
        assertFalse(manager.deleteBookmark(onPage))
        assertTrue(manager.deleteBookmarksForPage("issue-1", 3))
        runBlocking { manager.deleteBookmarksForIssue("issue-2") }
        assertTrue(runBlocking { manager.getAllBookmarks() }.isEmpty())
        awaitHasBookmarks(false)
        // Four delete calls, one of them the repeat that returned false, yield three
        // bookmark_deleted events, while three creations yield one bookmark_created.
        assertEquals(listOf("bookmark_created", "bookmark_deleted", "bookmark_deleted", "bookmark_deleted"), tracking.events.map { it.name })
    }

    /**
     * Deleting by id returns true once and false for the same id again. With deleteAllBookmarks
     * removing the other two, the three bookmark_deleted events match the three bookmarks removed.
     */
    @Test
    fun deletesByIdAndAll() {
        val bookmarks = (1..3).map { page -> runBlocking { manager.createBookmark(bookmark("issue-1", page)) } }
        assertTrue(runBlocking { manager.deleteBookmarkById(bookmarks[0].id) })
        assertFalse(runBlocking { manager.deleteBookmarkById(bookmarks[0].id) })
        manager.deleteAllBookmarks()
        assertTrue(runBlocking { manager.getAllBookmarks() }.isEmpty())
        assertEquals(3, tracking.events.count { it.name == "bookmark_deleted" })
    }
}

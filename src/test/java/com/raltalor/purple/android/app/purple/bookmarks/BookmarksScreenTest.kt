/*
 * Drives the bookmarks screen of the fully started app under Robolectric with native graphics, so
 * thumbnails are real bitmaps whose pixels can be read. Each test starts the app and a kiosk
 * activity, saves bookmarks through the kiosk context's bookmark manager, opens the screen through
 * the action URL handler, and polls the main looper until the list shows the expected rows. Rows
 * are read in adapter order and checked by their text and the centre colour of their thumbnails.
 * Taps are checked through the intents Robolectric records as started.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import com.raltalor.purple.android.AppStart.Companion.screenshot
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.kiosk.purple.KioskIssuesFragment
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.stub.StubServer
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog

/**
 * The bookmarks screen in the started app: opened by its menu URL in the kiosk activity, over
 * bookmarks made through the app's PurpleBookmarkManager.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookmarksScreenTest {

    private lateinit var kioskContext: PurpleKioskContext
    private lateinit var bookmarkManager: BookmarkManager
    private lateinit var activity: PurpleKioskActivity

    /**
     * Waits for app startup before reading the kiosk context. It then builds the kiosk activity
     * through setup, which takes it to the resumed state, and drains the main looper so posted
     * work has run before a test starts.
     */
    @Before
    fun startApp() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        kioskContext = app.kioskContext as PurpleKioskContext
        bookmarkManager = kioskContext.bookmarkManagerProvider.get()
        activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 300 times: it drains the main looper, tests the condition and sleeps 20 ms, so
     * work off the main thread gets roughly six seconds. On time-out it throws an AssertionError
     * naming what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Asserts that the URL was handled and returns the fragment then in the container. The cast
     * fails the test if another fragment is there.
     */
    private fun openScreen(): BookmarksFragment {
        assertTrue(kioskContext.actionUrlManagerProvider.get().handleActionUrl("purple://app/bookmarks/open"))
        idle()
        return activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) as BookmarksFragment
    }

    /**
     * Every field carries the title, so rows can be told apart, and the one-colour thumbnail lets
     * its centre pixel identify it. The created value sets the order, for example 2000 lists
     * before 1000.
     */
    private fun save(title: String, created: Long, color: Int, shareable: Boolean) {
        val thumbnail = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val bookmark = bookmarkManager.createEmptyBookmark().apply {
            issueId = "issue-$title"
            pageId = "page-$title"
            pageAlias = "alias-$title"
            this.title = title
            contentName = "Issue $title"
            section = "Section $title"
            this.created = created
            isSharingEnabled = shareable
        }
        // The store is not to be used on the main thread.
        runBlocking(Dispatchers.IO) { bookmarkManager.saveBookmarkWithThumbnail(bookmark, thumbnail) }
    }

    /**
     * Attached child views need not be in adapter order, so they are sorted by adapter position.
     */
    private fun rows(fragment: BookmarksFragment): List<View> {
        val list = fragment.requireView().findViewById<RecyclerView>(ViewIds.bookmarksList)
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }
    }

    /**
     * Returns null while the image view holds no BitmapDrawable, so a wait on these colours keeps
     * polling until every thumbnail has loaded.
     */
    private fun thumbnailColor(row: View): Int? =
        (row.findViewById<ImageView>(R.id.img_thumbnail).drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    private fun title(row: View) = row.findViewById<TextView>(R.id.txt_title).text.toString()

    /**
     * Builds a fresh menu on each call and runs the fragment's create and prepare callbacks on it,
     * so the item's enabled state matches the list at that moment.
     */
    private fun deleteAllItem(fragment: BookmarksFragment) = PopupMenu(activity, fragment.requireView()).menu.also {
        fragment.onCreateOptionsMenu(it, activity.menuInflater)
        fragment.onPrepareOptionsMenu(it)
    }.findItem(ViewIds.deleteAllBookmarks)

    /**
     * Presses the positive button of the newest dialog, so the looper must already have run the
     * action that shows it.
     */
    private fun confirmLatestDialog() {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * The screen opens before any bookmark exists, so the empty view and the disabled delete-all
     * item come first. The two bookmarks saved while it is open must then appear, blue Newer
     * (created 2000) before red Older (created 1000).
     */
    @Test
    fun opensByItsUrlAndListsTheBookmarksNewestFirstWithThumbnails() {
        val fragment = openScreen()
        val emptyView = fragment.requireView().findViewById<View>(ViewIds.emptyView)
        waitFor("empty view") { emptyView.visibility == View.VISIBLE }
        assertFalse(deleteAllItem(fragment).isEnabled)

        save("Older", 1_000L, Color.RED, shareable = false)
        save("Newer", 2_000L, Color.BLUE, shareable = true)
        waitFor("two rows") { rows(fragment).size == 2 }
        waitFor("thumbnails") { rows(fragment).map(::thumbnailColor) == listOf(Color.BLUE, Color.RED) }
        assertEquals(View.GONE, emptyView.visibility)
        assertEquals(listOf("Newer", "Older"), rows(fragment).map(::title))
        assertEquals("Section Newer", rows(fragment)[0].findViewById<TextView>(R.id.txt_section).text.toString())
        assertTrue(rows(fragment)[0].findViewById<TextView>(R.id.txt_date).text.isNotBlank())
        screenshot(activity.window.decorView, "target/bookmarks-screen.png")

        // A tap opens the reader at the bookmark's page, through the host's BookmarkOpener.
        rows(fragment)[1].performClick()
        idle()
        val reader = shadowOf(activity).nextStartedActivity
        assertEquals(PurplePresenterActivity::class.java.name, reader.component!!.className)
        // Row 1 is Older after the newest-first sort, so the reader gets its issue id as a
        // one-item list, plus its page id.
        assertEquals(listOf("issue-Older"), reader.getStringArrayListExtra(PurplePresenterActivity.EXTRA_ISSUE_IDS))
        assertEquals("page-Older", reader.getStringExtra(PurplePresenterActivity.EXTRA_PAGE_ID))
    }

    @Test
    fun sharesAShareableBookmarkAndDeletesOneThenAll() {
        save("Older", 1_000L, Color.RED, shareable = false)
        save("Newer", 2_000L, Color.BLUE, shareable = true)
        val fragment = openScreen()
        waitFor("two rows") { rows(fragment).size == 2 }
        val (newer, older) = rows(fragment)

        // Only the shareable bookmark offers sharing; its link is the SharingManager's.
        assertEquals(View.GONE, older.findViewById<View>(R.id.btn_share_bookmark).visibility)
        newer.findViewById<View>(R.id.btn_share_bookmark).performClick()
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Built from the bookmark's issue id, page id, alias, title and content name, with the
        // space in Issue Newer encoded as %20.
        assertEquals(
            "http://127.0.0.1:8089/share/issue-Newer/page-Newer?alias=alias-Newer&title=Newer&issue=Issue%20Newer",
            send.getStringExtra(Intent.EXTRA_TEXT)
        )

        // Removal waits for the dialog's positive button; after that the store holds only Older.
        newer.findViewById<View>(R.id.btn_remove_bookmark).performClick()
        idle()
        confirmLatestDialog()
        waitFor("one row") { rows(fragment).size == 1 }
        assertEquals(listOf("Older"), runBlocking { bookmarkManager.getAllBookmarks() }.map { it.title })

        // Delete-all is enabled while a bookmark remains and also confirms through a dialog.
        // Afterwards the store is empty, the empty view is back and the item is disabled again.
        val deleteAll = deleteAllItem(fragment)
        assertTrue(deleteAll.isEnabled)
        fragment.onOptionsItemSelected(deleteAll)
        idle()
        confirmLatestDialog()
        waitFor("empty view") { fragment.requireView().findViewById<View>(ViewIds.emptyView).visibility == View.VISIBLE }
        assertTrue(runBlocking { bookmarkManager.getAllBookmarks() }.isEmpty())
        assertFalse(deleteAllItem(fragment).isEnabled)
    }

    /**
     * Pressing home on the bookmarks screen returns to the kiosk issues fragment and its title
     * rather than opening the drawer.
     */
    @Test
    fun showsItsTitleAndABackControlThatReturnsToTheKiosk() {
        openScreen()
        assertEquals("Bookmarks", activity.supportActionBar!!.title)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        idle()
        assertFalse(activity.findViewById<DrawerLayout>(ViewIds.drawer_layout).isDrawerOpen(GravityCompat.START))
        assertTrue(activity.supportFragmentManager.fragments.any { it is KioskIssuesFragment })
        assertEquals("Purple Kiosk", activity.supportActionBar!!.title)
    }

    companion object {
        lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.stop()
    }
}

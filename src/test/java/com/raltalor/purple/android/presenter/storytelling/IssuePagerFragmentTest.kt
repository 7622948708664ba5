/*
 * Runs one issue's reader under Robolectric against a stub server, which starts before the app
 * exists and is selected by the catalog kiosk system property. Each test downloads the issue and
 * opens the reader through the app's access-checked open call. It then searches the fragment tree
 * for the IssuePagerFragment until its ViewPager has pages. From there tests act through action
 * URLs, menu items, popups or new intents, and check the pager's current item, toasts, started
 * activities or back stacks. openReader sets the shared `reader` controller that the bookmark
 * helper and later new intents read, so it must run first.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenUrlAction
import com.raltalor.purple.stub.StubServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/** One issue's page reader in the running app: pages, table of contents, bookmarks, reading position, sharing, back. */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class IssuePagerFragmentTest {

    private lateinit var app: PurpleApplication
    private lateinit var kiosk: PurpleKioskContext
    /**
     * Set by openReader; the bookmark helper and the tests that send new intents or destroy the
     * reader read it, so openReader must come first in each test.
     */
    private lateinit var reader: ActivityController<PurplePresenterActivity>

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        kiosk = app.kioskContext as PurpleKioskContext
        // Every test opens this issue, so start-up waits up to 20 seconds until the kiosk's lookup
        // of it yields a value rather than an empty result.
        AppStart.idleUntil(20_000) { kiosk.downloadableIssueService.fetchIssueById("dn-2024-01").blockingGet() != null }
    }

    companion object {
        /**
         * One stub for the whole class, shared by every test and the app they start.
         */
        lateinit var stub: StubServer

        /** Before the app is created, so its start-up reaches the stub. */
        @BeforeClass
        @JvmStatic
        fun catalogKiosk() {
            // The property selects the catalog kiosk for the app created after this; storeKiosk
            // clears it again.
            System.setProperty(PurpleKioskContext.KIOSK_PROPERTY, PurpleKioskContext.CATALOG_KIOSK)
            stub = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun storeKiosk() {
            stub.stop()
            // Cleared after the stub stops, so test classes that run later start the app with the
            // default kiosk.
            System.clearProperty(PurpleKioskContext.KIOSK_PROPERTY)
        }
    }

    /** The app's content manager outlives the test's app: its packages go with the test. */
    @After
    fun stop() {
        // JUnit runs this after failed tests too, so each test starts with nothing downloaded.
        AppStart.deleteDownloads(kiosk)
    }

    /** Downloads the issue, opens the reader on it and waits for its pages. */
    private fun openReader(issueId: String): Pair<FragmentActivity, IssuePagerFragment> {
        AppStart.download(kiosk, issueId)
        // A plain activity plays the kiosk screen: the open call starts the reader from it, and
        // the intent it records is what the real reader is built from.
        val kioskScreen = Robolectric.buildActivity(Activity::class.java).setup().get()
        app.openIssueWithAccessCheck(kioskScreen, issueId, null, TransitionType.FADE)
        // The reader may be started only after the access check completes, so the test idles until
        // an intent is queued; peeking leaves it in the queue for the next line.
        AppStart.idleUntil { shadowOf(kioskScreen).peekNextStartedActivity() != null }
        val intent = shadowOf(kioskScreen).nextStartedActivity
        // Kept in the field so later steps can send new intents to this reader or destroy it.
        reader = Robolectric.buildActivity(PurplePresenterActivity::class.java, intent).setup()
        return reader.get() to awaitPages(reader.get())
    }

    private fun awaitPages(activity: FragmentActivity): IssuePagerFragment {
        // The view check comes first because pages() calls requireView, which would throw while
        // the fragment has no view yet.
        AppStart.idleUntil(30_000) { pager(activity)?.let { it.view != null && pages(it) > 0 } ?: false }
        return pager(activity)!!
    }

    private fun pager(activity: FragmentActivity): IssuePagerFragment? =
        find(activity.supportFragmentManager.fragments)

    /**
     * Depth-first: each fragment is either the pager itself or searched through its child
     * fragments, and the first match wins; null when no fragment at any depth is one.
     */
    private fun find(fragments: List<Fragment>): IssuePagerFragment? =
        fragments.firstNotNullOfOrNull { it as? IssuePagerFragment ?: find(it.childFragmentManager.fragments) }

    private fun viewPager(fragment: IssuePagerFragment) = fragment.requireView().findViewById<ViewPager>(R.id.view_pager)

    /**
     * Zero while the ViewPager has no adapter, which keeps awaitPages polling.
     */
    private fun pages(fragment: IssuePagerFragment) = viewPager(fragment).adapter?.count ?: 0

    /**
     * Runs the main looper's queued tasks, which page moves and action URLs need before the
     * pager's current item is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Goes to page 2 (then runs [onPageTwo]), bookmarks it from the menu and goes back to page 0. */
    private fun bookmarkPageTwoThenGoToTheFirst(pager: IssuePagerFragment, onPageTwo: () -> Unit = {}): Bookmark {
        pager.goToPage(2)
        idle()
        onPageTwo()
        // Toggles the bookmark for the page shown, page 2; its toast is the sign that the bookmark
        // has been stored.
        pager.onOptionsItemSelected(RoboMenuItem(R.id.menu_bookmark))
        AppStart.idleUntil { ShadowToast.getLatestToast() != null }
        // single() fails unless exactly one bookmark is stored, so callers must start with no
        // bookmarks.
        val bookmark = reader.get().bookmarkManager.observeAllBookmarks().blockingFirst().single()
        // Moving away means that opening the bookmark later has to move the pager back to page 2
        // for the check to pass.
        pager.goToPage(0)
        idle()
        return bookmark
    }

    @Test
    fun pagesFollowActionUrlsAndGoToPage() {
        val (_, pager) = openReader("dn-2024-01")
        assertEquals(3, pages(pager))
        // The index is zero-based, so index 2 is the last of the three pages.
        assertTrue(pager.actionUrlManager.handleActionUrl("pkapp:action/gotoPage/index/2"))
        idle()
        assertEquals(2, viewPager(pager).currentItem)
        pager.actionUrlManager.handleActionUrl("pkapp:action/gotoPage/alias/editorial")
        idle()
        // The alias resolves to the second page, item 1.
        assertEquals(1, viewPager(pager).currentItem)
        // Back to the first page, so the open-issue link below has to move the pager for the check
        // to pass.
        pager.goToPage(0)
        idle()
        assertEquals(0, viewPager(pager).currentItem)
        // An open-issue link to this issue's page, with an element and its alignment.
        assertTrue(pager.actionUrlManager.handleActionUrl("pkapp:action/openIssue/current/page/alias:city?align=top#headline"))
        idle()
        // The link lands on the page its alias names, here item 2, even though it also carries an
        // alignment and an element.
        assertEquals(2, viewPager(pager).currentItem)
    }

    @Test
    fun tableOfContentsGoesToThePagePicked() {
        val (_, pager) = openReader("dn-2024-01")
        pager.onOptionsItemSelected(RoboMenuItem(R.id.menu_toc))
        // The table of contents opens as a popup window, which Robolectric records as the latest
        // one on the application's shadow.
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        val list = popup.contentView as ListView
        assertEquals(3, list.adapter.count)
        // Position and id 2 select the third entry: the pager must move there and the popup must
        // close.
        list.performItemClick(null, 2, 2)
        idle()
        assertEquals(2, viewPager(pager).currentItem)
        assertTrue(!popup.isShowing)
    }

    @Test
    fun bookmarkToggles() {
        val (_, pager) = openReader("dn-2024-01")
        pager.onOptionsItemSelected(RoboMenuItem(R.id.menu_bookmark))
        AppStart.idleUntil { ShadowToast.getLatestToast() != null }
        // The toast uses its own view, so its text is read from that view's toast_text.
        assertEquals(app.getString(R.string.bookmark_added), ShadowToast.getLatestToast().view!!.findViewById<android.widget.TextView>(R.id.toast_text).text)
        pager.onOptionsItemSelected(RoboMenuItem(R.id.menu_bookmark))
        // Waiting for a second toast keeps the check below from reading the first toast again.
        AppStart.idleUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals(app.getString(R.string.bookmark_removed), ShadowToast.getLatestToast().view!!.findViewById<android.widget.TextView>(R.id.toast_text).text)
    }

    @Test
    fun shareIssueSendsItsLink() {
        val (activity, pager) = openReader("dn-2024-01")
        // The share action starts a chooser whose EXTRA_INTENT holds the send intent with the
        // issue's link.
        assertTrue(pager.actionUrlManager.handleActionUrl("pkapp:action/shareIssue"))
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Only the beginning of the text is checked: the stub's share address for this issue.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("http://127.0.0.1:8089/share/dn-2024-01"))
    }

    @Test
    fun aBookmarkOpensInTheReaderShowingItsIssueOrInANewReader() {
        val (_, pager) = openReader("dn-2024-01")
        val bookmark = bookmarkPageTwoThenGoToTheFirst(pager)
        // Delivered to the reader that already shows the bookmark's issue, it moves the same pager
        // back to page 2.
        reader.newIntent(Intent().putExtra("EXTRA_BOOKMARK", bookmark))
        AppStart.idleUntil { viewPager(pager).currentItem == 2 }
        assertEquals(2, viewPager(pager).currentItem)

        val other = Robolectric.buildActivity(PurplePresenterActivity::class.java,
            PurplePresenterActivity.createIntent(app, listOf("dn-2024-02"), null, TransitionType.FADE)).setup()
        other.newIntent(Intent().putExtra("EXTRA_BOOKMARK", bookmark))
        // That reader does not show the bookmark itself: it finishes and starts a new reader,
        // built below from the intent it started.
        assertTrue(other.get().isFinishing)
        val next = Robolectric.buildActivity(PurplePresenterActivity::class.java, shadowOf(other.get()).nextStartedActivity).setup().get()
        val nextPager = awaitPages(next)
        AppStart.idleUntil { viewPager(nextPager).currentItem == 2 }
        assertEquals(2, viewPager(nextPager).currentItem)
    }

    @Test
    fun aBookmarkedPageAfterAnExcludedPageOpensInTheReaderShowingItsIssue() {
        // The issue's second page is shown over the pager, not paged.
        AppStart.download(kiosk, "dn-2024-01")
        // The downloaded index is rewritten before the reader opens, so p1 is excluded from paging
        // and the pager holds p0, p2 and p3.
        kiosk.getIssueContentManager().getContentInfo("dn-2024-01")!!.folder.walk().first { it.name == "index.json" }.writeText(
            """{"contents": [{"id": "p0", "url": "cover.html"}, {"id": "p1", "url": "editorial.html", "excludeFromPaging": true},
                {"id": "p2", "url": "city.html"}, {"id": "p3", "url": "cover.html"}]}"""
        )
        val (_, pager) = openReader("dn-2024-01")
        // goToPage(2) names the issue's third page p2, which is pager item 1 once p1 is left out.
        val bookmark = bookmarkPageTwoThenGoToTheFirst(pager) { assertEquals(1, viewPager(pager).currentItem) }
        reader.newIntent(Intent().putExtra("EXTRA_BOOKMARK", bookmark))
        idle()
        // The bookmark maps back through the same exclusion to item 1.
        assertEquals(1, viewPager(pager).currentItem)
    }

    @Test
    fun theIssueOpensAgainAtThePageTheReaderStoppedAt() {
        val (_, pager) = openReader("dn-2024-01")
        pager.goToPage(2)
        idle()
        // Destroying the reader ends its session; reopening the issue must restore page 2 without
        // any goToPage call.
        reader.pause().stop().destroy()
        val (_, again) = openReader("dn-2024-01")
        AppStart.idleUntil { viewPager(again).currentItem == 2 }
        assertEquals(2, viewPager(again).currentItem)
    }

    @Test
    fun backClosesWhatIsStackedThenReturnsToTheKiosk() {
        val (activity, pager) = openReader("dn-2024-01")
        // Opening a web URL adds one entry to the activity's back stack.
        pager.onStorytellingAction(STOpenUrlAction("http://127.0.0.1:8089/web/page.html"))
        idle()
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        activity.onBackPressed()
        idle()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        // The issues container is the single MultiIssueFragment at the activity's top level.
        val issues = activity.supportFragmentManager.fragments.filterIsInstance<MultiIssueFragment>().single()
        // A fragment shown inside it goes onto its child back stack, and back must pop it without
        // finishing the activity.
        issues.showFragment(Fragment())
        idle()
        activity.onBackPressed()
        idle()
        assertEquals(0, issues.childFragmentManager.backStackEntryCount)
        assertFalse(activity.isFinishing)
        // With nothing stacked, back leaves the reader: it starts the kiosk activity and finishes.
        activity.onBackPressed()
        assertEquals(PurpleKioskActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}

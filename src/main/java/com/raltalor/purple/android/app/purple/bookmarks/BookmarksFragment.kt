/*
 * Displays the user's bookmarks in a staggered grid and routes taps on them to opening, sharing or
 * a delete confirmation dialog. The view model's bookmark list is observed from onCreate, and each
 * emission refills the adapter, rebuilds the options menu and sets the empty view's visibility.
 * The adapter's action stream is subscribed in onResume and added to compositeDisposable. The
 * grid's column count is derived from the screen width at view creation and again on each
 * configuration change, with the layout's scroll state carried over.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.raltalor.purple.android.app.BookmarkOpener
import com.raltalor.purple.android.app.ScreenConfig
import com.raltalor.purple.android.app.config.ConfigurationManager
import com.raltalor.purple.android.app.menu.AppMenuManager
import com.raltalor.purple.android.app.purple.ActivityComponent
import com.raltalor.purple.android.app.purple.BaseFragment
import com.raltalor.purple.android.app.purple.DimenResources
import com.raltalor.purple.android.app.purple.LayoutIds
import com.raltalor.purple.android.app.purple.MenuResources
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.bookmarks.BookmarksAdapter.BookmarkAction
import com.raltalor.purple.android.app.purple.bookmarks.BookmarksAdapter.IssueBookmark
import com.raltalor.purple.android.app.purple.tracking.events.bookmarks.BookmarksViewedEvent
import com.raltalor.purple.android.presenter.storytelling.v2.SharingManager
import com.raltalor.purple.android.presenter.storytelling.v2.shareIntent
import com.raltalor.purple.android.common.fragment.FragmentUtils
import com.raltalor.purple.android.common.livedata.observeWith
import androidx.core.view.isGone
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.plusAssign
import javax.inject.Inject
import kotlin.math.floor
import mu.KLogging

/**
 * Fragment showing the list of bookmarks.
 */
class BookmarksFragment : BaseFragment() {
    companion object BookmarksFragmentFactory : KLogging() {
        @JvmStatic
        fun newInstance(): BookmarksFragment {
            // Arguments are set to an empty Bundle, so instances made here always have non-null
            // arguments.
            return BookmarksFragment().apply {
                arguments = Bundle()
            }
        }
    }

    @Inject
    lateinit var appMenuManager: AppMenuManager

    @Inject
    lateinit var sharingManager: SharingManager

    @Inject
    lateinit var configurationManager: ConfigurationManager

    private var bookmarksList: RecyclerView? = null

    private var emptyView: View? = null

    /**
     * Created lazily because requireContext() needs an attached fragment; the one adapter lives as
     * long as the fragment and is attached again to each new list view in onViewCreated.
     */
    private val bookmarksAdapter: BookmarksAdapter by lazy {
        BookmarksAdapter(requireContext(), configurationManager)
    }

    private val viewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(BookmarksViewModel::class.java)
    }

    override fun injectDependencies(component: ActivityComponent) {
        component.inject(this)
    }

    override fun getScreenConfig() =
        ScreenConfig(true, false, false, getString(StringResources.bookmarksTitle), false, false, true, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Observation is tied to the fragment's lifecycle rather than the view's, so emptyView may
        // be null when data arrives, and its update is then skipped by the safe call.
        viewModel.bookmarks.observeWith(this) {
            logger.debug(BookmarksLogMessage(it))
            it?.let { bookmarks ->
                bookmarksAdapter.updateBookmarks(bookmarks)
                // Rebuilding the menu makes onPrepareOptionsMenu read the adapter's new item
                // count.
                activity?.invalidateOptionsMenu()
                // The empty view is hidden as soon as there is at least one bookmark and shown
                // again when the list becomes empty.
                emptyView?.let { view -> view.isGone = bookmarks.isNotEmpty() }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuResources.bookmarks, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.bookmarks, container, false)
    }

    /**
     * Drops the view references so the destroyed view hierarchy is not held; the adapter and view
     * model stay with the fragment.
     */
    override fun clearViewReferences() {
        super.clearViewReferences()
        bookmarksList = null
        emptyView = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ViewIds.deleteAllBookmarks) {
            val manager = parentFragmentManager
            val tag = DeleteAllBookmarksDialog.tag
            FragmentUtils.showDialog(manager, tag) { DeleteAllBookmarksDialog.newInstance() }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Delete-all is enabled only while the adapter holds at least one bookmark; with zero
        // items it stays visible but disabled.
        val enable = bookmarksAdapter.itemCount > 0
        menu.findItem(ViewIds.deleteAllBookmarks)?.isEnabled = enable
    }

    /**
     * List state saving is turned off in onViewCreated, so rotation is handled here: the old
     * layout manager's state is saved and restored into a new one whose span count fits the new
     * width.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        bookmarksList?.let { list ->
            // transfer the current layout state to the new StaggeredGridLayoutManager
            val restoredState = list.layoutManager?.onSaveInstanceState()
            // A new span count for the new screen width.
            val staggeredGridLayoutManager = StaggeredGridLayoutManager(getSpanCount(), StaggeredGridLayoutManager.VERTICAL)

            staggeredGridLayoutManager.onRestoreInstanceState(restoredState)
            list.layoutManager = staggeredGridLayoutManager
        }
    }

    override fun onResume() {
        super.onResume()
        appMenuManager.selectItem("purple://app/bookmarks/open")
        trackingManager.trackViewEvent(BookmarksViewedEvent())
        // A new subscription is made on every resume; actions are handled on the main thread, and
        // an error goes to ErrorConsumer and ends this subscription until the next resume.
        val subscription = bookmarksAdapter.bookmarkActions
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bookmarkAction ->
                    when (bookmarkAction) {
                        is BookmarkAction.Open -> openIssueBookmark(bookmarkAction.bookmark)
                        is BookmarkAction.Delete -> showDeleteDialog(bookmarkAction.bookmark)
                        is BookmarkAction.Share -> shareIssueBookmark(bookmarkAction.bookmark)
                    }
                }, ErrorConsumer)
        compositeDisposable += subscription
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        emptyView = view.findViewById(ViewIds.emptyView)
        val bookmarksList = view.findViewById<RecyclerView>(ViewIds.bookmarksList)
        bookmarksList.isSaveEnabled = false // ignore android rotation behaviour in favour to onConfigurationChanged
        bookmarksList.adapter = bookmarksAdapter
        bookmarksList.itemAnimator = DefaultItemAnimator()
        bookmarksList.layoutManager = StaggeredGridLayoutManager(getSpanCount(), StaggeredGridLayoutManager.VERTICAL)
        this.bookmarksList = bookmarksList
    }

    /**
     * Computes floor(screen width in dp / column width in dp), at least 1. Example: a 600 px
     * column at density 2.0 is 300 dp; a 720 dp screen gives floor(2.4) = 2 columns, while a 280
     * dp screen gives floor(0.93) = 0, raised to 1.
     */
    private fun getSpanCount(): Int {
        val density = resources.displayMetrics.density
        // getDimension returns pixels, so dividing by density converts it to dp to match
        // screenWidthDp.
        val dp = resources.getDimension(DimenResources.columnWidth) / density
        val columnCount = floor(resources.configuration.screenWidthDp / dp)
        return columnCount.toInt().coerceAtLeast(1)
    }

    private fun showDeleteDialog(bookmark: IssueBookmark) {
        val manager = parentFragmentManager
        val tag = DeleteBookmarkDialog.tag
        FragmentUtils.showDialog(manager, tag) { DeleteBookmarkDialog.newInstance(bookmark) }
    }

    /**
     * Opening is delegated to the host activity; if it is not a BookmarkOpener, the action does
     * nothing.
     */
    private fun openIssueBookmark(bookmark: IssueBookmark) {
        (activity as? BookmarkOpener)?.openBookmark(bookmark.bookmark)
    }

    private fun shareIssueBookmark(bookmark: IssueBookmark) {
        val issueBookmark = bookmark.bookmark
        val pageId = issueBookmark.pageId
        val issueId = issueBookmark.issueId
        // Sharing needs both a page ID and an issue ID; a bookmark lacking either is not shared
        // and no feedback is shown.
        if (pageId != null && issueId != null) {
            val url = sharingManager.createShareUrl(pageId, issueBookmark.pageAlias, issueBookmark.title, issueBookmark.contentName, issueId)
            val intent = shareIntent(url, requireActivity())
            startActivity(intent)
        }
    }

    /**
     * The logger invokes this only when its level is enabled, so the list's string form is built
     * only then.
     */
    private class BookmarksLogMessage(
            private val list: List<IssueBookmark>?
    ) : () -> Any? {
        override fun invoke() = "Bookmarks: $list"
    }

    /**
     * Only logs the failure; the message lambda is evaluated lazily in the same way as
     * BookmarksLogMessage.
     */
    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            logger.error(throwable, ErrorLogMessage(throwable))
        }

        private class ErrorLogMessage(
                private val throwable: Throwable?
        ) : () -> Any? {
            override fun invoke() = "Error during bookmark action: ${throwable?.message}"
        }
    }
}

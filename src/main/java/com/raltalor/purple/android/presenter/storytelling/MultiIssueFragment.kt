/*
 * Shows kiosk issues in a swipeable pager, one storytelling fragment per issue, inside a
 * PresenterActivity. While the fragment is started, issue lists come from IssueListViewModel's
 * view state and are pushed into the nested IssuePagerAdapter. A page jump or bookmark that cannot
 * be applied yet is parked in the adapter and delivered when the matching fragment becomes the
 * primary item. Detail fragments opened over the pager go on the child back stack, whose size
 * drives the app menu, the screen config and the back/home controls. onCreate reads the injected
 * factories, so injectDependencies must have run first.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.raltalor.purple.android.app.ActionBarOverride
import com.raltalor.purple.android.app.ActionUrl
import com.raltalor.purple.android.app.ActionUrlHandler
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.ScreenConfig
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.menu.AppMenuManager
import com.raltalor.purple.android.app.purple.ColorIds
import com.raltalor.purple.android.app.purple.IssueReaderHost
import com.raltalor.purple.android.app.purple.LayoutIds
import com.raltalor.purple.android.app.purple.PresenterFlags
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.common.adapter.ContentFragmentAdapter
import com.raltalor.purple.android.common.fragment.FragmentUtils
import com.raltalor.purple.android.component.PresenterActivity
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.purple.model.ContentIds
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue
import com.raltalor.purple.android.util.routing.ActionUrlPatterns
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import mu.KLogging
import java.util.Collections
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.min

/**
 * Each listener role is registered in its own lifecycle pair: back stack in onCreate/onDestroy,
 * pager in onViewCreated/onViewDestroyed, action URLs in onResume/onPause.
 */
open class MultiIssueFragment : BaseStorytellingFragment(), FragmentManager.OnBackStackChangedListener,
    ViewPager.OnPageChangeListener, IssueReaderHost, ActionUrlHandler, IssueContentHost {

    companion object : KLogging()

    /**
     * Nullable because it exists only between onViewCreated and onViewDestroyed; getVisibleIssueId
     * is the one place that dereferences it with !!.
     */
    private var pager: ViewPager? = null

    private var progressBar: ProgressBar? = null

    @Inject
    lateinit var storytellingFragmentFactory: StorytellingFragmentFactory

    @Inject
    lateinit var appMenuManager: AppMenuManager

    @Inject
    lateinit var actionUrlManager: ActionUrlManager

    @Inject
    lateinit var presenterMode: PresenterMode

    @Inject
    lateinit var issueContentManager: IssueContentManager

    /**
     * Factory for the issue list view model
     */
    @Inject
    lateinit var viewModelFactory: ViewModelFactory<IssueListViewModel>
    /**
     * Scoped to this fragment's ViewModelStore, so the same instance and its view state survive
     * configuration changes.
     */
    private lateinit var viewModel: IssueListViewModel

    /**
     * Created once in onCreate and reused across view recreation, so the issue list and any
     * pending page outlive the pager view.
     */
    lateinit var issueAdapter: IssuePagerAdapter
    /**
     * Restored from saved state; when non-null it overrides the view model's initialIssueId in
     * onStart.
     */
    private var currentIssueId: String? = null
    lateinit var multiIssueContentPresenterComponent: MultiIssueContentPresenterComponent
        private set

    private val disposables = CompositeDisposable()

    /**
     * Has no replay, so a collector of getIssueEvents sees only page selections made after it
     * subscribed.
     */
    private val issueEventChannel = MutableSharedFlow<PageEvent>(extraBufferCapacity = 1)
    private val issueEventFlow = issueEventChannel.asSharedFlow()

    private fun hideProgress() {
        progressBar?.isVisible = false
    }

    private fun showProgress() {
        progressBar?.isVisible = true
    }

    /**
     * An empty list finishes the activity. A list equal to the current one is ignored, so a
     * repeated Loaded state does not move the pager. Example: list [A, B, C] with initialIssueId
     * of B gives index 1; if the launch intent carries extra_initial_page_index 5, (B, 5) is
     * parked and the pager moves to 1. If the id is not found, the issues are still shown but the
     * pager position is left alone.
     */
    private fun applyIssues(list: List<KioskIssue>, initialIssueId: String?) {
        if (list.isEmpty()) {
            finishWithoutIssues()
        } else {
            val currentIssues = issueAdapter.issues
            if (currentIssues != list) {
                issueAdapter.issues = list
                hideProgress()
                val initialIssueIndex = list.indexOfFirst { it.id == initialIssueId }
                if (initialIssueIndex != -1) {
                    val intent = requireActivity().intent
                    // The page index is read from the activity's launch intent, so it is parked
                    // again whenever a changed list still contains the initial issue.
                    if (intent.hasExtra("extra_initial_page_index")) {
                        val initialPageIndex =
                            intent.getIntExtra("extra_initial_page_index", 0)
                        issueAdapter.setPendingPage(list[initialIssueIndex] to initialPageIndex)
                    }
                    // The pending page is set before moving the pager, so setPrimaryItem for that
                    // issue can find and consume it.
                    pager?.setCurrentItem(initialIssueIndex)
                }
            }
        }
    }

    private fun finishWithoutIssues() {
        logger.info { "No issue found to display, exiting presenter" }
        activity?.finish()
    }

    private fun updateAppMenu() {
        with(childFragmentManager) {
            // Update the AppMenu if no fragment is shown in the page container or the back stack is empty
            if (findFragmentById(ViewIds.ITEM_PAGE_CONTAINER) == null || backStackEntryCount == 0) {
                when (presenterMode) {
                    PresenterMode.ISSUES -> appMenuManager.openUrl("purple://kiosk/open")
                    PresenterMode.ARTICLES ->
                        appMenuManager.openUrl("purple://kiosk/feed/open")
                }
            }
        }
    }

    /**
     * Only view references are dropped; the adapter keeps its issues for the next view.
     */
    override fun onViewDestroyed() {
        super.onViewDestroyed()
        pager?.removeOnPageChangeListener(this)
        pager = null
        progressBar = null
    }

    /**
     * Returns false only when the issue is not in the list. If the issue's fragment is already
     * primary, it jumps directly; otherwise the page is parked for setPrimaryItem. The child back
     * stack is cleared afterwards so the pager is visible again.
     */
    override fun selectIssuePage(issue: Issue, pageIndex: Int): Boolean {
        with(issueAdapter.issues) {
            var issueIndex = indexOfFirst { it.id == issue.id }
            if (issueIndex == -1) {
                return false // Apparently issue not found
            }
            val currentFragment = issueAdapter.currentFragment
            if (currentFragment != null && currentFragment.issueId == issue.contentId) {
                currentFragment.goToPage(pageIndex)
            } else {
                issueAdapter.setPendingPage(issue to pageIndex)
            }
            pager?.setCurrentItem(issueIndex)
            FragmentUtils.clearBackStack(childFragmentManager)
        }
        return true
    }

    /**
     * The publication name comes either from the Issue itself or from the Issue wrapped by a
     * PaidIssue; other KioskIssue types add none. The current fragment's params are added last, so
     * they overwrite equal keys. Without a view the map is empty.
     */
    override fun getTrackingParams(): Map<String, String> {
        val trackingData = HashMap<String, String>()
        pager?.let {
            with(issueAdapter.issues[it.currentItem]) {
                when (this) {
                    is Issue -> trackingData["PUBLICATION_NAME"] =
                        publication.name
                    is PaidIssue -> trackingData["PUBLICATION_NAME"] =
                        issue.publication.name
                }
            }
            issueAdapter.currentFragment?.let {
                trackingData.putAll(it.getTrackingParams())
            }
        }
        return trackingData
    }

    /**
     * The isInitialized check makes this return false instead of throwing when called before
     * onCreate.
     */
    override fun canGoBack(): Boolean =
        ::issueAdapter.isInitialized && (issueAdapter.currentFragment?.canGoBack() ?: false)

    /**
     * Throws if called after onViewDestroyed has cleared the pager or before any issues are loaded.
     */
    override fun getVisibleIssueId(): String = issueAdapter.issues[pager!!.currentItem].id

    /**
     * Dialogs are shown with their class's simple name as tag. Other fragments replace the page
     * container and are pushed under IssuePagerFragment's tag, which is the entry popChildFragment
     * pops to.
     */
    override fun showFragment(fragment: Fragment) {
        if (fragment is DialogFragment) {
            fragment.show(childFragmentManager, fragment::class.java.simpleName)
        } else {
            FragmentUtils.replaceFragment(
                /* manager = */ childFragmentManager,
                /* fragment = */ fragment,
                /* containerViewId = */ ViewIds.ITEM_PAGE_CONTAINER,
                /* addToBackStack = */ true,
                /* tag= */ IssuePagerFragment.getTag()
            )
        }
    }

    /**
     * Throws when the context is not a PresenterActivity. When the content presenter is not
     * PresenterComponentCallbacks, nothing is injected and later access to the lateinit fields
     * fails.
     */
    override fun injectDependencies(context: Context) {
        val presenterActivity = (context as? PresenterActivity)
            ?: throw IllegalStateException("context '$context' is not PresenterActivity")
        val componentGraph = presenterActivity.componentGraph
        when (val callbacks = componentGraph.getContentPresenter()) {
            is PresenterComponentCallbacks -> {
                val builder =
                    callbacks.component().builder()
                builder.activity(requireActivity())
                builder.module(PresenterActivityModule(presenterActivity))
                multiIssueContentPresenterComponent = builder.build()
                multiIssueContentPresenterComponent.inject(this)
            }
        }
    }

    /**
     * Pops inclusively, removing the tagged entry and everything above it. FragmentManager throws
     * IllegalStateException for this once state has been saved, and that case is swallowed.
     */
    fun popChildFragment() {
        if (childFragmentManager.backStackEntryCount > 0) {
            try {
                childFragmentManager.popBackStack(IssuePagerFragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } catch (e: IllegalStateException) {
                // ignored
            }
        }
    }

    /*
     * On finished scrolling, refresh all storytelling pages.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            for (fragment in childFragmentManager.fragments) {
                if (fragment is StorytellingFragment) {
                    fragment.refreshPage()
                }
            }
        }
    }

    /**
     * The back stack listener added here is removed only in onDestroy, so it outlives the view;
     * onBackStackChanged therefore relies on the adapter rather than the pager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        savedInstanceState?.let {
            if (it.containsKey("STATE_CURRENT_ISSUE")) {
                currentIssueId = it.getString("STATE_CURRENT_ISSUE")
            }
        }

        viewModel = ViewModelProvider(this, viewModelFactory).get(IssueListViewModel::class.java)
        issueAdapter = IssuePagerAdapter(this, storytellingFragmentFactory)
        childFragmentManager.addOnBackStackChangedListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.FRAGMENT_MULTI_ISSUE, container, false)
    }

    /**
     * Invalidating the options menu lets the menu reflect the newly selected issue.
     */
    override fun onPageSelected(position: Int) {
        requireActivity().invalidateOptionsMenu()
        // In article mode, reset the current fragment to its first page
        if (presenterMode == PresenterMode.ARTICLES) {
            issueAdapter.currentFragment?.goToPage(0)
        }
        // tryEmit drops the event instead of suspending when the one-slot buffer is full.
        issueEventChannel.tryEmit(PageEvent(position))
    }

    /**
     * Null while any child fragment is on the back stack. An ActionBarOverride in the intent
     * overrides the action bar and back button flags. Example: ISSUES mode, ISSUES_FLAG true, no
     * override gives ScreenConfig(true, true, false, null, false, true, false, false). In ARTICLES
     * mode with ARTICLES_FLAG true, the action bar defaults to hidden.
     */
    override fun getScreenConfig(): ScreenConfig? {
        if (childFragmentManager.backStackEntryCount > 0) {
            return null
        }
        val intent = requireActivity().intent
        val override = intent.getParcelableExtra<ActionBarOverride>("config_action_bar_override")
        return when (presenterMode) {
            PresenterMode.ISSUES -> {
                val showHomeAsUp = resources.getBoolean(PresenterFlags.ISSUES_FLAG)
                val showActionbar = override?.showActionBar ?: true
                val showBackButton = override?.showBackButton ?: false
                ScreenConfig(showActionbar, showHomeAsUp, showBackButton,
                    null, !showHomeAsUp, true, !showHomeAsUp, false)
            }

            PresenterMode.ARTICLES -> {
                val showHomeAsUp = resources.getBoolean(PresenterFlags.ARTICLES_FLAG)
                val showActionbar = override?.showActionBar ?: !showHomeAsUp
                val showBackButton = override?.showBackButton ?: false
                ScreenConfig(showActionbar, false, showBackButton,
                    null, true, false, true, false)
            }
        }
    }

    /**
     * Returns false only for URLs matching none of the four forms, leaving them to other handlers.
     * Previous and next are clamped: with 3 issues, next from item 2 stays at 2 and previous from
     * 0 stays at 0. These forms report handled even when there is no pager.
     */
    override fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        val url = actionUrl.uri.toString()
        if ("pkapp:action/presentCurrentIssue" == url) {
            popChildFragment()
            return true
        } else if (ActionUrlPatterns.PREVIOUS_PAGE.matcher(url).matches()) {
            pager?.let {
                it.setCurrentItem(max(0, it.currentItem - 1))
            }
            return true
        } else if (ActionUrlPatterns.NEXT_PAGE.matcher(url).matches()) {
            pager?.let {
                it.setCurrentItem(min(issueAdapter.count - 1, it.currentItem + 1))
            }
            return true
        }

        val selectIssueMatcher = ActionUrlPatterns.SELECT_ISSUE.matcher(url)
        if (selectIssueMatcher.matches()) {
            // Group 1 of the SELECT_ISSUE pattern is taken as the issue id and matched against
            // KioskIssue.id.
            val issueId = selectIssueMatcher.group(1)
            pager?.let {
                val position = issueAdapter.issues.indexOfFirst { issue -> issue.id == issueId }
                it.setCurrentItem(position)
                return true
            }
            return true
        }

        return false
    }

    /**
     * Runs on every scroll frame, so during a swipe every child StorytellingFragment refreshes
     * repeatedly, on top of the refresh when scrolling goes idle.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        for (fragment in childFragmentManager.fragments) {
            if (fragment is StorytellingFragment) {
                fragment.refreshPage()
            }
        }
    }

    /**
     * While a child fragment is stacked, the current page hides its own back and home controls;
     * they return once the stack is empty.
     */
    override fun onBackStackChanged() {
        updateAppMenu()
        val backVisible = childFragmentManager.backStackEntryCount != 0
        val currentFragment = issueAdapter.currentFragment
        if (currentFragment != null) {
            currentFragment.setBackVisible(!backVisible)
            currentFragment.setHomeVisible(!backVisible)
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Paired with registration in onResume, so action URLs reach this fragment only while it is
     * resumed.
     */
    override fun onPause() {
        actionUrlManager.removeActionUrlHandler(this)
        super.onPause()
    }

    /**
     * A bookmark without an issue id, or a missing parcelable, is ignored. The intent is still
     * passed to super.onNewIntent in every case.
     */
    override fun onNewIntent(intent: Intent) {
        intent.let {
            if (it.hasExtra("EXTRA_BOOKMARK")) {
                val bookmark: Bookmark = it.getParcelableExtra("EXTRA_BOOKMARK") ?: return
                val issueId = bookmark.issueId ?: return
                val issueIndex = with(issueAdapter.issues) { indexOfFirst { issue -> issue.id == issueId } }

                if (issueIndex != -1) {
                    // the bookmarked issue is in the current issue list,
                    // make sure it will be applied when the issue has been selected and loaded
                    val storytellingFragment = issueAdapter.currentFragment
                    // The bookmark is parked unless the visible fragment already shows that issue,
                    // compared through ContentIds.fromIssueId.
                    if (storytellingFragment == null || ContentIds.fromIssueId(storytellingFragment.issueId) != issueId) {
                        issueAdapter.setPendingBookmark(issueId to it)
                    }
                    // select the issue
                    pager?.setCurrentItem(issueIndex)
                    // pop all the child fragments to display the issue
                    popChildFragment()
                } else {
                    // the bookmarked issue is not in the current issue list,
                    // let the bookmark router handle it
                    bookmarkRouter().handle(bookmark)
                }

            }
        }
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        updateAppMenu()
        actionUrlManager.addActionUrlHandler(this)
    }

    /**
     * getOrNull avoids a crash if the pager position is beyond the current list.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pager?.let { pager ->
            if (issueAdapter.issues.isNotEmpty()) {
                issueAdapter.issues.getOrNull(pager.currentItem)?.let {
                    outState.putString("STATE_CURRENT_ISSUE", it.id)
                }
            }
        }
    }

    /**
     * The subscription is created on each start and cleared in onStop, so Loaded states are
     * applied only while started. Empty shows the progress bar; Loading leaves the UI unchanged.
     */
    override fun onStart() {
        super.onStart()
        viewModel.viewState
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { state ->
                    when (state) {
                        IssueListViewModel.ViewState.Loading -> {
                            // nothing to do
                        }
                        IssueListViewModel.ViewState.Empty -> {
                            showProgress()
                        }
                        is IssueListViewModel.ViewState.Loaded -> {
                            // A restored issue id wins over the view model's initial issue.
                            applyIssues(state.issues, currentIssueId ?: state.initialIssueId)
                        }
                    }
                }
            ).addTo(disposables)
    }

    override fun getIssues() = issueAdapter.issues

    override fun onStop() {
        disposables.clear()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager>(ViewIds.ISSUE_PAGER)
        pager.adapter = issueAdapter
        pager.addOnPageChangeListener(this)
        // Turning off clipChildren lets pages draw outside their own bounds inside the pager.
        pager.clipChildren = false
        this.pager = pager

        progressBar = view.findViewById(ViewIds.LOADING_INDICATOR)

        val colorId = when (presenterMode) {
            PresenterMode.ISSUES -> ColorIds.ISSUES_BACKGROUND
            PresenterMode.ARTICLES -> ColorIds.ARTICLES_BACKGROUND
        }
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), colorId))
    }

    /**
     * Reads 0 without a view, and writes are ignored until a view exists.
     */
    override var currentPage: Int
        get() = pager?.currentItem ?: 0
        set(value) {
            pager?.setCurrentItem(value)
        }

    override fun getIssueEvents(): Flow<PageEvent> = issueEventFlow

    override fun onDestroy() {
        childFragmentManager.removeOnBackStackChangedListener(this)
        super.onDestroy()
    }

    /**
     * Supplies one storytelling fragment per issue and holds the single pending page and pending
     * bookmark until their fragment becomes primary.
     */
    class IssuePagerAdapter(fragment: Fragment, private val storytellingFragmentFactory: StorytellingFragmentFactory) : ContentFragmentAdapter(fragment) {

        /**
         * Updated in setPrimaryItem; null when the primary item is not a StorytellingFragment.
         */
        public var currentFragment: StorytellingFragment? = null
            private set

        private val data: MutableList<KioskIssue> = ArrayList()

        /**
         * At most one pending page; a later setPendingPage replaces an unconsumed one.
         */
        private var pendingPage: Pair<KioskIssue, Int>? = null

        private var pendingBookmark: Pair<String, Intent>? = null

        override fun getCount(): Int {
            return data.size
        }

        /**
         * The getter returns a read-only view of the live list, not a copy, so it reflects later
         * sets. The setter copies the new items and notifies the pager.
         */
        var issues: List<KioskIssue>
            get() = Collections.unmodifiableList(data)
            set(issues) {
                data.clear()
                data.addAll(issues)
                notifyDataSetChanged()
            }

        fun setPendingBookmark(bookmark: Pair<String, Intent>) {
            pendingBookmark = bookmark
        }

        fun setPendingPage(page: Pair<KioskIssue, Int>) {
            pendingPage = page
        }

        /**
         * Each pending value is consumed only when a fragment for its issue becomes primary, and
         * it is cleared before delivery, so it is applied once. The page matches on contentId; the
         * bookmark matches on ContentIds.fromIssueId against the bookmark's issue id. Non-matching
         * fragments leave both pending.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
            super.setPrimaryItem(container, position, item)
            currentFragment = if (item is StorytellingFragment) item else null
            if (item is StorytellingFragment) {
                if (pendingPage != null || pendingBookmark != null) {
                    pendingPage?.let {
                        if (item.issueId == it.first.contentId) {
                            pendingPage = null
                            item.goToPage(it.second)
                        }
                    }
                    pendingBookmark?.let {
                        if (ContentIds.fromIssueId(item.issueId) == it.first) {
                            pendingBookmark = null
                            item.onNewIntent(it.second)
                        }
                    }
                }
            }
        }

        /**
         * Builds a fresh fragment from the factory for the issue at that position.
         */
        override fun getItem(position: Int): Fragment {
            return storytellingFragmentFactory.create(data[position])
        }

    }

}

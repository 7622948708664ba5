/*
 * Shows one storytelling content inside a parent MultiIssueFragment. It reads its settings from
 * fragment arguments, builds a per-content injection component from the parent's component, and
 * watches the presenter's view-state stream to switch between a progress indicator, an error panel
 * and a child pager fragment. Two subscriptions to the same stream run side by side. The one
 * opened in onStart and cleared in onStop drives the screen. The one opened in onResume and
 * cleared in onPause triggers tracking and purchase lookups. Page requests go to the child pager
 * when it exists; otherwise the last requested index is queued until the pager is created.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.raltalor.purple.android.app.ScreenConfig
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.issue.isPackageIssue
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.commons.network.NetworkException
import com.raltalor.purple.android.commons.network.OfflineException
import com.raltalor.purple.android.commons.view.setIndeterminateColorAttr
import com.raltalor.purple.android.content.InvalidRequestException
import com.raltalor.purple.android.content.NotEnoughFreeSpaceException
import com.raltalor.purple.android.content.manager.unwrapCause
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.KioskSession
import com.raltalor.purple.android.kiosk.purple.model.ContentIds
import com.raltalor.purple.android.kiosk.purple.model.IssueIdentifier
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.android.plugin.PluginManager
import com.raltalor.purple.android.plugin.visibility.hide
import com.raltalor.purple.android.plugin.visibility.show
import com.raltalor.purple.android.presenter.storytelling.StorytellingPresenter.ViewState
import com.raltalor.purple.android.presenter.storytelling.tracking.event.content.IssueTrackingEvent
import com.raltalor.purple.android.presenter.storytelling.tracking.event.content.PackageTrackingEvent
import com.raltalor.purple.android.component.PresenterTracking
import com.raltalor.purple.android.util.lang.validate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import mu.KLogging
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.inject.Inject

/**
 * Presenter-level Fragment that shows a single Storytelling content (or package).
 *
 * @see [IssuePagerFragment]
 */
class StorytellingFragment : BaseStorytellingFragment() {

    /**
     * Supplies the purchases manager that handleIssueReady asks for purchase details of this
     * content.
     */
    @Inject
    lateinit var kioskContext: KioskContext

    @Inject
    lateinit var trackingService: PresenterTracking

    /**
     * Marks standalone issues for cleanup once they load, and is asked in onDestroy to clean up
     * this content's identifier.
     */
    @Inject
    lateinit var issueCleanupManager: KioskSession

    /**
     * Used with ViewModelProvider to build the presenter; see viewModel for the key it is stored
     * under.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelFactory<StorytellingPresenter>

    /**
     * Builds the child pager fragment that showIssue adds to the content container.
     */
    @Inject
    lateinit var storytellingFragmentFactory: StorytellingFragmentFactory

    /**
     * The plugins are shown from onResume until onPause, so they are visible only while this
     * fragment is in the foreground.
     */
    @Inject
    lateinit var pluginManager: PluginManager

    lateinit var contentLoaderComponent: ContentLoaderComponent
        private set

    /**
     * Falls back to "" when the argument is missing; passed to ContentLoaderModule and to both
     * tracking events.
     */
    private lateinit var contentName: String

    /**
     * Restored from the ordinal that create stores, so the stored int only means the same style
     * while TocStyle keeps its order.
     */
    private lateinit var tocStyle: TocStyle

    /**
     * This and the next two flags default to false when absent and are forwarded unchanged to
     * storytellingFragmentFactory.
     */
    private var tocPageLabelsEnabled: Boolean = false

    private var forceContentSharingEnabled: Boolean = false

    private var contentShareIconDisabled: Boolean = false

    /**
     * Assigned in onViewCreated and nulled in onViewDestroyed; progress and error handling use
     * safe calls, so they do nothing while no view exists.
     */
    private var progressContainer: ViewGroup? = null

    private var errorContainer: ViewGroup? = null

    /**
     * Holds a page requested by goToPage before the pager existed; showIssue prefers it over the
     * intent's initial page index.
     */
    private var pendingPageIndex: Int? = null

    /**
     * Read from arguments on first access and cached; a missing value throws instead of yielding
     * null.
     */
    val contentId by lazy {
        requireArguments().getString(ARG_CONTENT_ID) ?: throw IllegalStateException("No content id")
    }

    val issueId by lazy {
        requireArguments().getString(ARG_ISSUE_ID) ?: throw IllegalStateException("No issue id")
    }

    /**
     * Keyed by issueId, so fragments for different issues that share this ViewModelStore each get
     * their own presenter; created on first use.
     */
    private val viewModel: StorytellingPresenter by lazy {
        ViewModelProvider(this, viewModelFactory).get(issueId, StorytellingPresenter::class.java)
    }

    /**
     * Holds the screen-driving subscription, opened in onStart and cleared in onStop.
     */
    private val startDisposables = CompositeDisposable()

    /**
     * Holds the tracking subscription, opened in onResume and cleared in onPause.
     */
    private val resumeDisposables = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cnt_clr_white, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Progress starts visible so the screen shows loading until the first state arrives from
        // the presenter.
        progressContainer = view.findViewById<ViewGroup>(R.id.cnt_progress_container).apply {
            visibility = View.VISIBLE
        }
        view.findViewById<ProgressBar>(R.id.progressBar)
            .setIndeterminateColorAttr(R.attr.colorAccent)
        errorContainer = view.findViewById(R.id.cnt_v_content_control)
    }

    override fun onResume() {
        super.onResume()
        // Handles only Loaded states; every Loaded emitted while resumed fires tracking and a
        // purchase lookup again, and other states are ignored here because the onStart
        // subscription handles them.
        resumeDisposables += viewModel.viewState
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { showError(it) },
                onNext = {
                    when (it) {
                        is ViewState.Loaded -> {
                            handleIssueReady(it.issue)
                        }
                        else -> Unit
                    }.validate()
                }
            )

        // Paired with setPluginVisible(false) in onPause.
        setPluginVisible(true)
    }

    override fun onStart() {
        super.onStart()
        // Turns each state into screen changes: progress, child pager, error panel or closing the
        // activity.
        startDisposables += viewModel.viewState
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { showError(it) },
                onNext = {
                    when (it) {
                        // Both loading states look the same to the user: only the progress
                        // container is shown.
                        ViewState.Loading,
                        ViewState.LoadingContent -> showProgress()
                        is ViewState.Loaded -> showIssue(it.issue, it.contentBundle)
                        is ViewState.Error -> showError(it.throwable)
                        is ViewState.IssueNotIndexed -> {
                            // When the issue is not indexed, the whole activity is closed rather
                            // than showing an error.
                            requireActivity().finishAfterTransition()
                        }
                    }.validate()
                }
            )
    }

    override fun onStop() {
        // Stops screen updates before the pager's state is read and handed to the presenter.
        startDisposables.clear()
        // A missing preview flag counts as not a preview, so state is saved by default.
        val isNotPreview = !requireArguments().getBoolean(ARG_PREVIEW, false)
        val fragment = childFragmentManager.findFragmentById(R.id.cnt_content_container)
        // State is saved only when the child is the pager; before the pager is added, nothing is
        // saved.
        if (fragment is IssuePagerFragment && isNotPreview) {
            viewModel.updateStorytellingState(fragment.createStorytellingState())
        }
        super.onStop()
    }

    override fun onPause() {
        // Ends the tracking subscription so leaving and returning does not double-subscribe.
        resumeDisposables.clear()
        setPluginVisible(false)
        super.onPause()
    }

    override fun onDestroy() {
        // Uses contentId rather than issueId, matching the identifier given to markForCleanup and
        // to the loader component.
        issueCleanupManager.cleanup(IssueIdentifier.of(contentId))
        super.onDestroy()
    }

    override fun onViewDestroyed() {
        super.onViewDestroyed()
        // Drops the view references so the retained fragment does not keep the destroyed view
        // hierarchy alive.
        progressContainer = null
        errorContainer = null
    }

    override fun injectDependencies(context: Context) {
        // Arguments are read first because contentName is needed by ContentLoaderModule below.
        with(requireArguments()) {
            contentName = getString(ARG_CONTENT_NAME, "")
            // A missing key gives 0 and so the first TocStyle; an ordinal beyond the enum's size
            // throws.
            tocStyle = TocStyle.values()[getInt(ARG_TOC_STYLE)]
            tocPageLabelsEnabled = getBoolean(ARG_TOC_PAGE_LABELS_ENABLED, false)
            forceContentSharingEnabled = getBoolean(ARG_FORCE_CONTENT_SHARING_ENABLED, false)
            contentShareIconDisabled = getBoolean(ARG_CONTENT_SHARE_ICON_DISABLED, false)
        }
        val parentFragment = parentFragment
        // The loader component comes from the parent's component, so this fragment can only live
        // inside a MultiIssueFragment; any other parent fails fast.
        if (parentFragment !is MultiIssueFragment) {
            throw IllegalStateException(
                "parentFragment is not MultiIssueContentPresenterFragment"
            )
        }
        // The component injects this fragment right away through injectContentLoader, filling all
        // @Inject fields before later lifecycle callbacks use them.
        contentLoaderComponent =
            parentFragment.multiIssueContentPresenterComponent.builder()
                .contentLoaderModule(ContentLoaderModule(contentId, contentName))
                .issueIdentifier(IssueIdentifier.of(contentId))
                .build()
                .also { injectContentLoader(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so fields such as pendingPageIndex and the
        // lazy ids persist while views are rebuilt.
        retainInstance = true
    }

    override fun getTrackingParams(): Map<String, String> {
        // Starts from the pager's page parameters, or an empty map when no pager is shown yet.
        val trackingParams =
            (childFragmentManager.findFragmentById(R.id.cnt_content_container) as? IssuePagerFragment)?.getContentPageParams()
                ?: emptyMap()
        // Sized for the pager's entries plus the one added below; because SHARE_NAME is put after
        // putAll, it replaces any SHARE_NAME the pager supplied.
        return HashMap<String, String>(trackingParams.size + 1).apply {
            putAll(trackingParams)
            // The double-brace placeholders are left for the tracking side to fill in.
            put(
                "SHARE_NAME",
                "{{PUBLICATION_NAME}} - {{CONTENT_NAME}}"
            )
        }
    }

    override fun getScreenConfig(): ScreenConfig? {
        return null
    }

    /**
     * Returns false both when the fragment is not added and when no pager child exists yet.
     */
    fun isTocEnabled(): Boolean {
        return if (isAdded) {
            (childFragmentManager.findFragmentById(R.id.cnt_content_container) as? IssuePagerFragment)?.isTocEnabled()
                ?: false
        } else {
            false
        }
    }

    /**
     * Unlike goToPage, a reset before the pager exists is dropped, not queued.
     */
    fun resetToFirstPage() {
        if (isAdded) {
            val fragment = childFragmentManager.findFragmentById(R.id.cnt_content_container)
            if (fragment is IssuePagerFragment) {
                fragment.goToPage(0)
            }
        }
    }

    /**
     * Example: goToPage(3) before loading finishes sets pendingPageIndex to 3, and showIssue then
     * opens the pager on page 3.
     */
    fun goToPage(pageIndex: Int) {
        val fragment = if (isAdded) {
            childFragmentManager.findFragmentById(R.id.cnt_content_container)
        } else {
            null
        }
        // Not added and not yet created are treated alike: the index is queued, replacing any
        // earlier queued index.
        if (fragment == null) {
            pendingPageIndex = pageIndex
            return
        }
        // A child that is not the pager ignores the request, and the index is not queued.
        if (fragment is IssuePagerFragment) {
            fragment.goToPage(pageIndex)
        }
    }

    /**
     * Injects the given [ContentLoaderComponent] in this presenter fragment.
     */
    fun injectContentLoader(contentLoaderComponent: ContentLoaderComponent) {
        // Fills this fragment's @Inject fields from the given component.
        contentLoaderComponent.inject(this)
    }

    fun isStandaloneIssue(downloadableIssue: KioskIssue): Boolean {
        return !downloadableIssue.isPackageIssue
    }

    private fun showIssue(downloadableIssue: KioskIssue, contentBundle: ContentBundle) {
        // When a child already exists, for example after a Loaded state is emitted again on a
        // later onStart, only the progress is hidden so no second pager is added.
        if (childFragmentManager
                .findFragmentById(R.id.cnt_content_container) != null
        ) {
            hideProgress()
            return
        }
        val activity = requireActivity()
        val intent = activity.intent
        val initialIssueId = intent.getStringExtra(EXTRA_INITIAL_ISSUE_ID)
        // The intent's page extras apply only to the issue the activity was opened for; other
        // issues shown in the same activity open without them.
        val isInitialIssue = initialIssueId == downloadableIssue.id
        val initialPageId = if (isInitialIssue && intent.hasExtra(EXTRA_INITIAL_PAGE_ID)) {
            intent.getStringExtra(EXTRA_INITIAL_PAGE_ID)
        } else {
            null
        }
        val initialPageAlias = if (isInitialIssue && intent.hasExtra(EXTRA_INITIAL_PAGE_ALIAS)) {
            intent.getStringExtra(EXTRA_INITIAL_PAGE_ALIAS)
        } else {
            null
        }
        val initialPageIndex = if (isInitialIssue && intent.hasExtra(EXTRA_INITIAL_PAGE_INDEX)) {
            // Absent or negative indices become null; for example an extra of -5 gives no initial
            // index.
            intent.getIntExtra(EXTRA_INITIAL_PAGE_INDEX, -1).takeIf { it >= 0 }
        } else {
            null
        }
        val bookmarkCompat = intent.getParcelableExtra<Bookmark?>(EXTRA_BOOKMARK)
        // A bookmark from the intent is used only when it belongs to this fragment's content;
        // otherwise it is dropped.
        val bookmark = if (bookmarkCompat == null ||
            bookmarkCompat.contentId != ContentIds.of(contentId)
        ) {
            null
        } else {
            bookmarkCompat
        }

        // A queued index wins over the intent's: pending 2 and intent extra 7 give initial page 2.
        val issueFragment = storytellingFragmentFactory.create(
            issue = downloadableIssue,
            contentBundle = contentBundle,
            isPackage = !isStandaloneIssue(downloadableIssue),
            tocStyle = tocStyle,
            tocPageLabelsEnabled = tocPageLabelsEnabled,
            forceContentSharingEnabled = forceContentSharingEnabled,
            contentShareIconDisabled = contentShareIconDisabled,
            initialPageId = initialPageId,
            initialPageAlias = initialPageAlias,
            initialPageIndex = pendingPageIndex
                ?: initialPageIndex,
            bookmark = bookmark
        )
        // Resets the queued page so a later goToPage is not replayed; a later showIssue takes the
        // intent's initial page index again.
        pendingPageIndex = null
        // The state subscription observes on the main thread, so this holds when called from it;
        // any other caller fails with IllegalStateException.
        check(Looper.getMainLooper().thread == Thread.currentThread()) {
            "Invalid usage: Can only be called from main thread"
        }
        // commit schedules the transaction, so the child is added asynchronously on the main
        // thread.
        childFragmentManager.beginTransaction().apply {
            add(R.id.cnt_content_container, issueFragment)
        }.commit()
        hideProgress()
    }

    private fun showError(throwable: Throwable) {
        // The throwable is wrapped in a new Exception before logging, and the log text carries its
        // message.
        logger.error(Exception(throwable)) { "Error loading content: ${throwable.message}" }
        hideProgress()
        // When no view exists, only the log and progress change happen; no error panel is shown.
        errorContainer?.let { errorContainer ->
            errorContainer.visibility = View.GONE
            errorContainer.removeAllViews()
            // With attachToRoot true, inflate returns the container itself, so the lookups below
            // search the freshly added panel.
            val errorView =
                layoutInflater.inflate(R.layout.v_content_error, errorContainer, true)
            val errorImageView = errorView.findViewById<ImageView>(R.id.v_error_image)
            val errorTitleView = errorView.findViewById<TextView>(R.id.v_error_title)
            val errorMessageView = errorView.findViewById<TextView>(R.id.v_error_message)
            val retryButton = errorView.findViewById<Button>(R.id.v_error_button)
            // Classified by the unwrapped cause, so a network failure wrapped in another exception
            // still shows the network panel.
            when (throwable.unwrapCause()) {
                is SocketTimeoutException,
                is NetworkException,
                is UnknownHostException,
                is OfflineException -> {
                    errorImageView.setImageResource(R.drawable.ic_network)
                    errorTitleView.setText(R.string.cnt_error_banner_network_title)
                    errorMessageView.setText(R.string.cnt_error_banner_network_message)
                    retryButton.setText(R.string.cnt_error_banner_network_cta)
                    retryButton.visibility = View.VISIBLE
                    retryButton.setOnClickListener {
                        // Retry empties the panel and asks the presenter to load again; the
                        // container stays visible but empty until the next state.
                        errorContainer.removeAllViews()
                        viewModel.load()
                    }
                }
                is NotEnoughFreeSpaceException -> {
                    errorImageView.setImageResource(R.drawable.ic_memory)
                    errorTitleView.setText(R.string.cnt_error_banner_no_memory_title)
                    errorMessageView.setText(R.string.cnt_error_banner_no_memory_message)
                    retryButton.setText(R.string.cnt_error_banner_no_memory_cta)
                    retryButton.visibility = View.VISIBLE
                    retryButton.setOnClickListener {
                        errorContainer.removeAllViews()
                        viewModel.load()
                    }
                }
                is InvalidRequestException -> {
                    errorImageView.setImageResource(R.drawable.ic_error)
                    errorTitleView.setText(R.string.cnt_error_banner_unavailable_title)
                    errorMessageView.setText(R.string.cnt_error_banner_unavailable_message)
                    retryButton.setText(R.string.cnt_error_banner_unavailable_cta)
                    retryButton.visibility = View.VISIBLE
                    retryButton.setOnClickListener {
                        errorContainer.removeAllViews()
                        // Finishes the whole activity, not only this fragment.
                        requireActivity().finish()
                    }
                }
                else -> {
                    errorImageView.setImageResource(R.drawable.ic_error)
                    errorTitleView.setText(R.string.cnt_error_banner_generic_title)
                    errorMessageView.setText(R.string.cnt_error_banner_generic_message)
                    retryButton.setText(R.string.cnt_error_banner_generic_cta)
                    retryButton.visibility = View.VISIBLE
                    retryButton.setOnClickListener {
                        errorContainer.removeAllViews()
                        viewModel.load()
                    }
                }
            }
            // Shown only after the panel is fully set up.
            errorContainer.visibility = View.VISIBLE
        }
    }

    private fun showProgress() {
        logger.debug { "showProgress" }
        progressContainer?.isVisible = true
    }

    private fun hideProgress() {
        progressContainer?.isVisible = false
    }

    /**
     * Both branches track and load purchase details; only standalone issues are also marked for
     * cleanup, which onDestroy later triggers.
     */
    private fun handleIssueReady(downloadableIssue: KioskIssue) {
        val contentId = contentId
        if (downloadableIssue.isPackageIssue) {
            trackingService.trackEvent(PackageTrackingEvent(contentId, contentName))
            // The result and a failure (for example offline) are ignored; subscribing only starts
            // the lookup.
            kioskContext.getKioskPurchasesManager().loadPurchaseDetailsAsync(listOf(contentId)).subscribeBy(onError = {})
        } else {
            trackingService.trackEvent(IssueTrackingEvent(contentId, contentName))
            // Package issues are never marked here, so only standalone issues are marked for
            // cleanup by this fragment.
            issueCleanupManager.markForCleanup(IssueIdentifier.of(contentId))
            kioskContext.getKioskPurchasesManager().loadPurchaseDetailsAsync(listOf(contentId)).subscribeBy(onError = {})
        }
    }

    private fun setPluginVisible(visible: Boolean) {
        if (visible) {
            pluginManager.show()
        } else {
            pluginManager.hide()
        }
    }

    /** What a page shown on its own needs: its content, whether it scrolls, whether it sits in another screen, its background. */
    class Arguments {
        var content: Content? = null
        var isScrollable: Boolean = true
        var isEmbedded: Boolean = false
        var backgroundColor: Int = 0
        /** The package folder the content's files are in. */
        var folder: java.io.File? = null
    }

    /**
     * Extends KLogging, which supplies the logger used in showError and showProgress.
     */
    companion object Factory : KLogging() {
        /**
         * Keys for the fragment's own arguments, written by create and read back in
         * injectDependencies, onStop and the lazy ids.
         */
        private const val ARG_ISSUE_ID = "ARG_ISSUE_ID"
        private const val ARG_CONTENT_ID = "ARG_CONTENT_ID"
        private const val ARG_CONTENT_NAME = "ARG_CONTENT_NAME"
        private const val ARG_CONTENT_VERSION = "ARG_CONTENT_VERSION"
        private const val ARG_CONTENT_ALIAS = "ARG_CONTENT_ALIAS"
        private const val ARG_TOC_STYLE = "ARG_TOC_STYLE"
        private const val ARG_TOC_PAGE_LABELS_ENABLED = "ARG_TOC_PAGE_LABELS_ENABLED"
        private const val ARG_PREVIEW = "ARG_PREVIEW"
        private const val ARG_FORCE_CONTENT_SHARING_ENABLED = "ARG_FORCE_CONTENT_SHARING_ENABLED"
        private const val ARG_CONTENT_SHARE_ICON_DISABLED = "ARG_CONTENT_SHARE_ICON_DISABLED"

        /**
         * Keys for extras read from the host activity's intent in showIssue, not from this
         * fragment's arguments.
         */
        private const val EXTRA_INITIAL_ISSUE_ID = "EXTRA_INITIAL_ISSUE_ID"
        private const val EXTRA_INITIAL_PAGE_ID = "extra_initial_page_id"
        private const val EXTRA_INITIAL_PAGE_ALIAS = "extra_initial_page_alias"
        private const val EXTRA_INITIAL_PAGE_INDEX = "extra_initial_page_index"
        private const val EXTRA_BOOKMARK = "EXTRA_BOOKMARK"

        /**
         * Create a new instance of [StorytellingFragment].
         *
         * @param issue
         * The current [KioskIssue].
         * @return The created [StorytellingFragment]
         */
        fun create(
            issue: KioskIssue,
            tocStyle: TocStyle,
            tocPageLabelsEnabled: Boolean,
        ): StorytellingFragment {
            // All settings go into the arguments Bundle rather than fields, so they are still
            // present when the system recreates the fragment.
            return StorytellingFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ISSUE_ID, issue.id)
                    putString(ARG_CONTENT_ID, issue.contentId)
                    putString(ARG_CONTENT_NAME, issue.contentName)
                    putInt(ARG_CONTENT_VERSION, issue.version)
                    putString(ARG_CONTENT_ALIAS, issue.contentAlias)
                    // Stored as an ordinal; injectDependencies indexes TocStyle.values() with it.
                    putInt(ARG_TOC_STYLE, tocStyle.ordinal)
                    putBoolean(ARG_TOC_PAGE_LABELS_ENABLED, tocPageLabelsEnabled)
                    // Read in onStop to skip saving storytelling state for previews.
                    putBoolean(ARG_PREVIEW, issue.preview)
                    putBoolean(
                        ARG_FORCE_CONTENT_SHARING_ENABLED,
                        issue.forceContentSharingEnabled
                    )
                    putBoolean(ARG_CONTENT_SHARE_ICON_DISABLED, issue.shareIconDisabled)
                }
            }
        }
    }
}

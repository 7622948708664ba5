/*
 * Shows one loaded issue as a swipeable ViewPager of storytelling pages. Pages flagged as excluded
 * from paging are instead placed as child fragments in a separate container over the pager, which
 * is held at STARTED while they are shown. The view model's view state drives the flow: Loading
 * shows the progress bar, and Loaded fills the ContentPagerAdapter in applyIssue and picks the
 * first page from the arguments, a jump-to-element intent extra, a bookmark or saved state. Action
 * URLs, storytelling actions, the table-of-contents popup and activity results all end in
 * showPage, which either replaces the excluded-page container or moves the pager. The bookmark,
 * TOC and share menu items are re-evaluated whenever the child back stack or the current page
 * changes, and onCreate builds the adapter from injected fields, so injection has to happen first.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonSyntaxException
import com.raltalor.purple.android.app.ActionBarConfiguration
import com.raltalor.purple.android.app.ActionUrl
import com.raltalor.purple.android.app.ActionUrlHandler
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.BookmarkStore
import com.raltalor.purple.android.app.PurpleActivity
import com.raltalor.purple.android.app.PurpleFragmentCallback
import com.raltalor.purple.android.app.WebFragmentContext
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.web.DisplayMode
import com.raltalor.purple.android.app.purple.web.ErrorMapper
import com.raltalor.purple.android.app.purple.web.WebFragment
import com.raltalor.purple.android.browser.ScreenConfig
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.commons.bundle.localizedString
import com.raltalor.purple.android.commons.bundle.navigation
import com.raltalor.purple.android.commons.view.ProgressBarColors
import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.data.FileRepository
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.kiosk.purple.IssueMetaData
import com.raltalor.purple.android.kiosk.purple.model.ContentIds
import com.raltalor.purple.android.kiosk.purple.model.IssueIdentifier
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.android.kiosk.purple.model.publication
import com.raltalor.purple.android.kiosk.purple.model.trackingProperties
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue
import com.raltalor.purple.android.component.AppComponentGraph
import com.raltalor.purple.android.component.BaseActivityCallbacks
import com.raltalor.purple.android.component.PresenterTracking
import com.raltalor.purple.android.presenter.storytelling.sharing.ShareIntents
import com.raltalor.purple.android.presenter.storytelling.sharing.SharePagesDialogFragment
import com.raltalor.purple.android.presenter.storytelling.v2.SharingManager
import com.raltalor.purple.android.presenter.storytelling.toc.TocConfiguration
import com.raltalor.purple.android.presenter.storytelling.toc.TocPopupWindow
import com.raltalor.purple.android.presenter.storytelling.toc.TocPopupWindow.TocDimensions
import com.raltalor.purple.android.presenter.storytelling.toc.TocPopupWindow.TocPosition
import com.raltalor.purple.android.presenter.storytelling.tracking.model.events.ActionUrlOpened
import com.raltalor.purple.android.presenter.storytelling.tracking.model.events.IssueEndReachedEvent
import com.raltalor.purple.android.presenter.storytelling.tracking.model.events.IssueSharedEvent
import com.raltalor.purple.android.presenter.storytelling.tracking.model.events.IssueTocOpenedBookmarked
import com.raltalor.purple.android.presenter.storytelling.tracking.model.events.IssueTocOpenedDefault
import com.raltalor.purple.android.presenter.storytelling.tracking.model.events.PageDisplayedEvent
import com.raltalor.purple.android.presenter.storytelling.tracking.model.events.PageMetricTracking
import com.raltalor.purple.android.presenter.storytelling.tracking.model.views.IssueTocOpened
import com.raltalor.purple.android.presenter.storytelling.tracking.model.views.IssueViewed
import com.raltalor.purple.android.presenter.storytelling.tracking.model.views.PageViewedTracking
import com.raltalor.purple.android.ui.graphics.ImageTinter
import com.raltalor.purple.android.ui.lang.exhaustive
import com.raltalor.purple.android.ui.regex.Regexes
import com.raltalor.purple.android.ui.utils.ScreenUtils
import com.raltalor.purple.android.common.fragment.FragmentUtils
import com.raltalor.purple.android.util.intent.IntentUtils
import com.raltalor.purple.storytellingengine.android.StorytellingState
import com.raltalor.purple.storytellingengine.android.util.PurpleUris
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenArtefactAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenFileAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenPageAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenUrlAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenWebUrlAction
import com.raltalor.purple.storytellingengine.android.widget.action.StorytellingAction
import com.raltalor.purple.storytellingengine.android.widget.stage.JumpToElementAlignment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KLogging
import scripting.engine.android.runtime.api.ScriptEngine

/**
 * Besides hosting the pager, the fragment is the listener for its own page fragments, pager
 * scrolling and child back stack, an action URL handler while resumed, and the data source that
 * hands out the current page, issue and screenshot.
 */
@Suppress("TooManyFunctions")
class IssuePagerFragment : BaseStorytellingFragment(), PageFragmentListener, ViewPager.OnPageChangeListener, PurpleFragmentCallback, ContentChangeListener, FragmentManager.OnBackStackChangedListener, ActionUrlHandler, StorytellingView, StorytellingDataSource {

    /**
     * KLogging gives the companion a `logger` that every method of the fragment writes to.
     */
    companion object : KLogging() {
        /**
         * Name of the child back stack entry that onNewIntent pops, together with every entry
         * above it, before it restores a bookmark.
         */
        private val EXTERNAL_FRAGMENT_TAG = "EXTERNAL_FRAGMENT"

        fun getTag(): String {
            return EXTERNAL_FRAGMENT_TAG
        }

        /**
         * Packs everything the fragment needs into its arguments, which the lazy properties,
         * applyIssue and the injected IssuePagerArgs read back later. The three optional page
         * selectors and the bookmark are written only when they are non-null, because applyIssue
         * uses containsKey to decide whether each one was given.
         */
        fun newInstance(
            baseIssue: KioskIssue,
            contentBundle: ContentBundle,
            disableTocMenuButton: Boolean,
            tocStyle: TocStyle,
            tocPageLabelsEnabled: Boolean,
            isForceContentSharingEnabled: Boolean,
            contentShareIconDisabled: Boolean,
            initialPageId: String?,
            initialPageAlias: String?,
            initialPageIndex: Int?,
            bookmark: Bookmark?
        ): IssuePagerFragment {
            val fragment = IssuePagerFragment()

            val argBundle = Bundle().apply {
                putString("ARG_ISSUE_ID", baseIssue.id)
                putString("ARG_CONTENT_ID", baseIssue.contentId)
                putString("ARG_CONTENT_NAME", baseIssue.contentName)
                putInt("ARG_CONTENT_VERSION", baseIssue.version)
                putParcelable("ARG_CONTENT_BUNDLE", contentBundle)
                putBoolean("ARG_DISABLE_TOC_BUTTON", disableTocMenuButton)
                // Only the enum ordinal is stored, so the reading side has to map it back using
                // the same TocStyle order.
                putInt("ARG_TOC_STYLE", tocStyle.ordinal)
                putBoolean("ARG_TOC_PAGE_LABELS_ENABLED", tocPageLabelsEnabled)
                // An issue counts as a preview exactly when it is a PaidIssue; later code reads
                // this as isPreview to hide bookmarks and sharing.
                putBoolean("ARG_PREVIEW", baseIssue is PaidIssue)
                putBoolean("ARG_FORCE_CONTENT_SHARING_ENABLED", isForceContentSharingEnabled)
                putBoolean("ARG_CONTENT_SHARE_ICON_DISABLED", contentShareIconDisabled)
                initialPageId?.let {
                    putString("arg_initial_page_id", it)
                }
                initialPageAlias?.let {
                    putString("arg_initial_page_alias", it)
                }
                // An index of 0 is stored as well, and it counts as a given initial page in
                // applyIssue.
                initialPageIndex?.let {
                    putInt("arg_initial_page_index", it)
                }
                // A bookmark passed here is preferred over the one kept in bookmarkStateStore when
                // applyIssue restores the reading position.
                bookmark?.let {
                    putParcelable("ARG_BOOKMARK", it)
                }
            }

            fragment.arguments = argBundle
            return fragment
        }
    }

    /**
     * Supplies the content folder for excluded pages and is passed to the TOC popup.
     */
    @Inject
    lateinit var purpleContentProvider: ContentInfo

    /**
     * This fragment registers itself here only between onResume and onPause. Action URLs this
     * fragment cannot handle itself are also forwarded here.
     */
    @Inject
    lateinit var actionUrlManager: ActionUrlManager

    @Inject
    lateinit var sharingManager: SharingManager

    @Inject
    lateinit var kioskPurchasesManager: KioskPurchasesManager

    @Inject
    lateinit var storytellingFragmentFactory: StorytellingFragmentFactory

    @Inject
    lateinit var issuePagerConfiguration: IssuePagerConfiguration

    /**
     * Used together with contentId as the ViewModelProvider key, so each issue gets its own view
     * model.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelFactory<IssuePagerFragmentViewModel>

    /**
     * ISSUES or ARTICLES; this decides whether a TOC button can appear and which background colour
     * excluded pages get.
     */
    @Inject
    lateinit var presenterMode: PresenterMode

    /**
     * Provides a second tracking service, the configuration manager used after purchases, the
     * content presenter, and close() for the home button.
     */
    @Inject
    lateinit var presenterContext: AppComponentGraph

    @Inject
    lateinit var trackingService: PresenterTracking

    /**
     * Its active context is switched to the script context of whichever page fragment is current.
     */
    @Inject
    lateinit var scriptEngine: ScriptEngine

    /**
     * Read synchronously in applyIssue when no bookmark argument was given.
     */
    @Inject
    lateinit var bookmarkStateStore: BookmarkStore

    /**
     * Kept from onCreate because applyIssue runs later, when the view model emits Loaded, and must
     * still tell a recreated fragment from a fresh one.
     */
    private var savedInstanceState: Bundle? = null
    /**
     * Set in onViewCreated and nulled in onViewDestroyed, so code that runs without a view sees
     * null here.
     */
    private var viewPager: ViewPager? = null
    private var progressBar: ProgressBar? = null
    /**
     * Built in injectDependencies; as a lateinit property, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var issuePagerFragmentComponent: IssuePagerFragmentComponent

    /**
     * Captured in onCreateOptionsMenu. The update helpers return early while these are still null.
     */
    private var tocMenuItem: MenuItem? = null
    private var bookmarkMenuItem: MenuItem? = null
    private var sharingMenuItem: MenuItem? = null

    /**
     * Holds the view-state and notification subscriptions, which are tied to the view's lifetime.
     */
    private val disposables = CompositeDisposable()
    /**
     * Holds at most the one bookmark-state subscription for the current page; it is cleared before
     * each new subscription and when the menu or the fragment is destroyed.
     */
    private val menuDisposables = CompositeDisposable()

    /**
     * Missing arguments make the first access throw IllegalStateException rather than return an
     * empty value.
     */
    private val contentId: String by lazy {
        requireArguments().getString("ARG_CONTENT_ID") ?: throw IllegalStateException("No content id")
    }

    private val contentName: String by lazy {
        requireArguments().getString("ARG_CONTENT_NAME") ?: throw IllegalStateException("No content name")
    }

    private val contentBundle: ContentBundle by lazy {
        requireArguments().getParcelable<ContentBundle>("ARG_CONTENT_BUNDLE")
            ?: throw IllegalStateException("No content bundle")
    }

    /**
     * Created on first use, with contentId as the key, so two issues shown under the same owner do
     * not share a view model.
     */
    private val viewModel: IssuePagerFragmentViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(contentId, IssuePagerFragmentViewModel::class.java)
    }

    /**
     * Created in onCreate and attached to the pager in onViewCreated.
     */
    private var issuePagerPagesAdapter: ContentPagerAdapter? = null
    /**
     * Non-null only while a TOC popup is open; its dismiss listener and onViewDestroyed reset it.
     */
    private var tocPopupWindow: TocPopupWindow? = null
    /**
     * Set when the view model emits Loaded. createTocDimensions checks it is not null, so opening
     * the TOC before that throws IllegalStateException.
     */
    private var tocConfiguration: TocConfiguration? = null

    /**
     * Opens a web or file URL inside the host activity and does nothing if the host is not a
     * PurpleActivity. Embedded mode shows a WebFragment inside the activity, while the other mode
     * goes through openWebUrl; both paths attach the issue's metadata bundle.
     */
    @Suppress("LongParameterList")
    private fun openUrlInPurple(
        uri: Uri,
        embeddedMode: Boolean,
        showTitleBar: Boolean,
        showAppLogo: Boolean,
        showStatusBar: Boolean,
        showNavigation: Boolean,
        disableAppMenu: Boolean
    ) {
        val activity = activity
        if (activity is PurpleActivity) {
            val url = uri.toString()
            // The adapter is created in onCreate and is never reset to null, so
            // this assumes onCreate has already run.
            val issueKioskMetaDataBundle = IssueMetaData.createBundle(issuePagerPagesAdapter!!.issue)
            val webExtras = WebFragmentContext(issueKioskMetaDataBundle)
            if (embeddedMode) {
                activity.showWebFragment(
                    WebFragment.newInstanceWithContext(
                        url,
                        null,
                        showTitleBar,
                        showAppLogo,
                        showStatusBar,
                        showNavigation,
                        false,
                        disableAppMenu,
                        webExtras
                    )
                )
            } else {
                activity.openWebUrl(
                    url,
                    false,
                    showTitleBar,
                    showAppLogo,
                    showStatusBar,
                    showNavigation,
                    webExtras
                )
            }
        }
    }

    /**
     * Passes the URI to any app that can view it and grants read permission so a content URI can
     * be opened. If no app is found, the error is logged and nothing else happens.
     */
    private fun openExternalUri(uri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            logger.error(e) { "No activity found to open uri: ${e.message}" }
        }
    }

    /**
     * Starts the share chooser and then sends IssueSharedEvent. Both steps are inside one try, so
     * an exception from either is logged as the same "Could not share content" warning.
     */
    private fun trackAndShareText(sharingText: String, contentId: String, contentName: String) {
        try {
            startActivity(ShareIntents.create(sharingText, requireActivity()))

            // Collect the tracking context of the nearest ancestor that provides one
            val trackingContext = HashMap<String, String>()
            var parent = parentFragment
            // Walks up the parent chain until it finds a BaseStorytellingFragment or runs out of
            // parents. If none is found, the event is sent without context parameters.
            while (parent !is BaseStorytellingFragment && parent != null) {
                parent = parent.parentFragment
            }
            if (parent != null) {
                trackingContext.putAll((parent as BaseStorytellingFragment).getTrackingParams())
            }
            val sharedTrackingEvent = IssueSharedEvent(contentId, contentName)
            // Context keys are upper-cased with Locale.ROOT, for example "page_title" becomes
            // "PAGE_TITLE", so the result does not depend on the device language.
            for ((key, value) in trackingContext) {
                sharedTrackingEvent.putParameter(key.uppercase(Locale.ROOT), value)
            }
            trackingService.trackEvent(sharedTrackingEvent)
        } catch (e: Exception) {
            logger.warn { "Could not share content" }
        }
    }

    /**
     * Shows the dialog in the child fragment manager under SharePagesDialogFragment.TAG, starting
     * from the given page.
     */
    private fun showSharePagesDialog(pageId: String) {
        FragmentUtils.showDialog(childFragmentManager, SharePagesDialogFragment.TAG) {
            SharePagesDialogFragment.newInstance(pageId)
        }
    }

    /**
     * Same share intent as trackAndShareText, but no event is tracked; failures are only logged.
     */
    private fun sharePlainText(sharingText: String) {
        try {
            startActivity(ShareIntents.create(sharingText, requireActivity()))
        } catch (e: Exception) {
            logger.warn { "Could not share content" }
        }
    }

    /**
     * Dismisses any popup that is already open before building a new one, so the field refers to
     * at most one popup. Opening the TOC sends two events: IssueTocOpened through the presenter
     * context's tracking and an IssueTocOpened* event through trackingService.
     */
    private fun showTocPopup() {
        tocPopupWindow?.dismiss()
        tocPopupWindow = null

        val presenterTracking = presenterContext.getPresenterTracking()
        presenterTracking.trackEvent(IssueTocOpened(contentId, contentName))
        val act = requireActivity()
        val tocDimensions = createTocDimensions()
        val tocPosition = createTocPosition(tocDimensions)
        val popupWindow = TocPopupWindow(
            requireContext(),
            this,
            contentBundle,
            purpleContentProvider,
            tocConfiguration,
            getCurrentContent(),
            tocDimensions
        )

        // With NO_GRAVITY, the x and y from createTocPosition are taken as absolute offsets in the
        // window of the activity's content view.
        popupWindow.showAtLocation(
            act.findViewById<View>(android.R.id.content),
            Gravity.NO_GRAVITY,
            tocPosition.x,
            tocPosition.y
        )

        // Copies the activity's system UI flags so that opening the popup does not bring back
        // hidden system bars.
        popupWindow.contentView.systemUiVisibility = act.window.decorView.systemUiVisibility

        popupWindow.setOnDismissListener {
            // Reset popup instance variable
            tocPopupWindow = null
        }

        val configContentId = issuePagerConfiguration.contentId
        val name = issuePagerConfiguration.contentName
        // Which of the two TOC events is sent depends only on isPreview.
        if (issuePagerConfiguration.isPreview) {
            trackingService.trackEvent(IssueTocOpenedBookmarked(configContentId, name))
        } else {
            trackingService.trackEvent(IssueTocOpenedDefault(configContentId, name))
        }
        // Assigned last, so if an earlier step throws, the field still holds no popup.
        tocPopupWindow = popupWindow
    }

    /**
     * Right-aligns the popup: x is the display width minus the TOC width, for example 1200 - 400 =
     * 800. On tablets y is just below the toolbar container (its window y plus its height, or 0
     * when there is no container); on phones y is 0.
     */
    private fun createTocPosition(tocDimensions: TocDimensions): TocPosition {
        val activity = requireActivity()
        val displayWidth = resources.displayMetrics.widthPixels

        return if (ScreenUtils.isTablet(activity)) {
            // The tablet branch needs a PurpleActivity host; with any other host this cast throws.
            val purpleActivity = activity as PurpleActivity
            val toolbarContainer = purpleActivity.toolbarContainer

            val parentLocationInWindow = intArrayOf(0, 0)
            var toolbarHeight = 0
            toolbarContainer?.let {
                it.getLocationInWindow(parentLocationInWindow)
                toolbarHeight = it.height
            }
            val x = displayWidth - tocDimensions.width
            val y = parentLocationInWindow[1] + toolbarHeight
            TocPosition(x, y)
        } else {
            TocPosition(displayWidth - tocDimensions.width, 0)
        }
    }

    /**
     * Picks the popup width from one of two dimens, capped at the display width. The height is the
     * display height minus the toolbar's on-screen top and, on tablets, minus the toolbar height
     * as well.
     */
    private fun createTocDimensions(): TocDimensions {
        val metrics = resources.displayMetrics
        val displayWidth = metrics.widthPixels
        val displayHeight = metrics.heightPixels

        var toolbarHeight = 0
        var top = 0

        val activity = activity
        if (activity is PurpleActivity) {
            val toolbarContainer = activity.toolbarContainer
            toolbarContainer?.let {
                val posArray = IntArray(2)
                it.getLocationOnScreen(posArray)
                top = posArray[1]
                toolbarHeight = it.height
            }
        }

        // When no toolbar top was found (top is still 0) and the decor view has
        // SYSTEM_UI_FLAG_FULLSCREEN set, the status bar height is subtracted from the height
        // instead.
        if (top == 0) {
            val window = requireActivity().window
            if ((window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN) {
                top = getStatusBarHeight()
            }
        }

        val orientation = resources.configuration.orientation

        val configuration = checkNotNull(tocConfiguration)
        val tocStyle = configuration.tocStyle
        val toggleBookmarksVisible = !configuration.isToggleBookmarksHidden
        val toggleBookmarksEnabled = !configuration.isToggleBookmarksDisabled

        // The narrow width is used for SMALL, or for LARGE when the bookmark toggle is visible,
        // and in both cases only while the toggle is enabled. For example, LARGE with the toggle
        // visible and enabled gives the narrow width, and LARGE with the toggle hidden gives the
        // regular one.
        val width =
            if ((tocStyle == TocStyle.SMALL || (tocStyle == TocStyle.LARGE && toggleBookmarksVisible)) && toggleBookmarksEnabled) {
                // use the smaller of TOC width and display width
                min(displayWidth, resources.getDimensionPixelSize(R.dimen.toc_width_small))
            } else {
                min(displayWidth, resources.getDimensionPixelSize(R.dimen.toc_width))
            }

        // In portrait, phones use the full display width. Phones in landscape and all tablets use
        // the computed width.
        return if (ScreenUtils.isPhone(requireContext())) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                TocDimensions(displayWidth, displayHeight - top)
            } else {
                TocDimensions(width, displayHeight - top)
            }
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Tablet portrait height is capped at 65% of the display. Multiplying before
                // dividing keeps integer precision: with height 2000, top 50 and toolbar 150, this
                // is min(1300, 1800) = 1300.
                TocDimensions(width, min(displayHeight * 65 / 100, displayHeight - top - toolbarHeight))
            } else {
                TocDimensions(width, displayHeight - top - toolbarHeight)
            }
        }
    }

    /**
     * Reads the platform's own status_bar_height dimen by name; getIdentifier returns 0 when it is
     * missing, and in that case the height is 0.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Returns true only when it opened the URI, which lets onStorytellingAction fall back to
     * actionUrlManager otherwise. URIs with a scheme open here only if PurpleUris counts them as
     * web URIs. Without a scheme, the string is treated as a file of this issue. Immersive mode
     * hides the title bar, status bar and navigation, and the app logo is never shown.
     */
    private fun openUriInPurple(uri: Uri, allowOpenExternally: Boolean, immersiveMode: Boolean): Boolean {
        val activity = activity
        if (activity !is PurpleActivity) {
            return false
        }

        val urlScheme = uri.scheme
        if (urlScheme != null && !urlScheme.isEmpty()) {
            if (PurpleUris.isWebUri(uri)) {
                val issueKioskMetaDataBundle = IssueMetaData.createBundle(issuePagerPagesAdapter!!.issue)
                activity.openWebUrl(
                    uri.toString(),
                    allowOpenExternally,
                    !immersiveMode,
                    false,
                    !immersiveMode,
                    !immersiveMode,
                    WebFragmentContext(issueKioskMetaDataBundle)
                )
                return true
            }
        } else {
            // Patch if uri string is a filename w/o protocol
            val filePath = FileRepository
                .getFileUri(
                    requireContext(),
                    ContentIds.toIssueId(contentId),
                    uri.toString()
                        .substringAfterLast('/')
                ).toString()
            val issueKioskMetaDataBundle = IssueMetaData.createBundle(issuePagerPagesAdapter!!.issue)
            activity.openWebUrl(
                filePath,
                allowOpenExternally,
                !immersiveMode,
                false,
                !immersiveMode,
                !immersiveMode,
                WebFragmentContext(issueKioskMetaDataBundle)
            )
            return true
        }
        return false
    }

    /**
     * Blank URLs are ignored; any other URL is handed to IntentUtils together with the current
     * activity.
     */
    private fun openUrl(url: String) {
        if (!url.isBlank()) {
            IntentUtils.openUrl(activity, url)
        }
    }

    /**
     * Preview issues never show the bookmark item, even when visible is true. The item is
     * re-enabled in every case, which lifts the disabling done while a bookmark toggle or a
     * Pending state is in progress.
     */
    private fun setBookmarkVisible(visible: Boolean) {
        val item = bookmarkMenuItem ?: return
        item.isVisible = if (visible) {
            !issuePagerConfiguration.isPreview
        } else {
            false
        }
        item.isEnabled = true
    }

    /**
     * customEnabled is a boolean resource: when it is true the custom drawable is used as is,
     * otherwise the default drawable is tinted with menu_icon_tint.
     */
    private fun setMenuIcon(item: MenuItem, customEnabled: Int, defaultIcon: Int, customIcon: Int) {
        if (resources.getBoolean(customEnabled)) {
            item.setIcon(customIcon)
        } else {
            // fallback: tint the default icon
            item.setIcon(defaultIcon)
            val icon = item.icon
            item.setIcon(ImageTinter.tint(requireContext(), icon, R.color.menu_icon_tint))
        }
    }

    /**
     * Runs on every Loaded state. It chooses where to start before it fills the adapter. The order
     * is: saved instance state is respected first. Then, for a fresh start, an initial page id,
     * alias or index, then the jump-to-element extra, then a stored bookmark state. If none
     * applies, the first page is used. At the end it tracks IssueViewed and invalidates the menu.
     */
    private fun applyIssue(baseIssue: KioskIssue) {
        val pagerAdapter = checkNotNull(issuePagerPagesAdapter)

        val arguments = requireArguments()
        val intent = requireActivity().intent

        val hasInitialPageId = arguments.containsKey("arg_initial_page_id")
        val hasInitialPageAlias = arguments.containsKey("arg_initial_page_alias")
        val hasInitialPageIndex = arguments.containsKey("arg_initial_page_index")
        val hasJumpToElement = intent.hasExtra("EXTRA_JUMP_TO_ELEMENT")

        showPager()

        // Restore previous state
        val savedState = savedInstanceState
        var storytellingState: StorytellingState? = null
        // A bookmark state is loaded only for a fresh, non-preview start without an initial page
        // index or jump extra; an initial id or alias does not stop it from loading, but their
        // branch below comes first anyway.
        if (!hasInitialPageIndex && !hasJumpToElement && savedState == null) {
            if (!issuePagerConfiguration.isPreview) {
                val serializedState = if (arguments.containsKey("ARG_BOOKMARK")) {
                    arguments.getParcelable<Bookmark>("ARG_BOOKMARK")?.state
                } else {
                    // blockingGet makes the calling thread wait until the store answers.
                    bookmarkStateStore.loadBookmark(contentId).blockingGet()
                }
                if (serializedState != null) {
                    try {
                        storytellingState = StorytellingState.fromByteArray(serializedState)
                    } catch (e: IOException) {
                        logger.warn { "Could not restore storytelling state: ${e.message}" }
                    }
                }
            }
        }

        // Apply the issue and resume with current item
        val content = contentBundle.index
        pagerAdapter.update(baseIssue, content)

        viewPager?.requestLayout()

        val contents = content.contents
        val hasContent = !contents.isEmpty()

        // When several selectors are present, the first one wins in the order id, alias, index; a
        // selector that matches no page leaves the pager where it is. The page is shown without a
        // back stack entry.
        if (savedState == null && (hasInitialPageId || hasInitialPageAlias || hasInitialPageIndex)) {
            var page: Content? = null
            when {
                hasInitialPageId -> page = content.findContentById(
                    arguments.getString("arg_initial_page_id") ?: ""
                )
                hasInitialPageAlias -> page = content.findContentByAlias(
                    arguments.getString("arg_initial_page_alias") ?: ""
                )
                hasInitialPageIndex -> page = content.findContentByPageIndex(
                    arguments.getInt("arg_initial_page_index", 0)
                )
            }
            if (page != null) {
                showPage(page, false)
            }
        } else if (hasJumpToElement && savedState == null) {
            val jumpToElement = intent.getStringExtra("EXTRA_JUMP_TO_ELEMENT")
                ?: return
            val elementUri = Uri.parse(jumpToElement)
            handleElementUri(elementUri)
        } else if (storytellingState != null && storytellingState.contains("STATE_CURRENT_PAGE")) {
            // Restore from state
            val pageIndex = storytellingState.getLong("STATE_CURRENT_PAGE", -1L).toInt()
            val page = content.findContentByPageIndex(pageIndex)
            if (page != null) {
                showPage(page, false)

                // If the restored page sits at adapter position 0, the pager is already there and
                // reports no change, so onPageSelected is called by hand to refresh the menu.
                if (!page.isExcludeFromPaging && pagerAdapter.contents.indexOf(page) == 0) {
                    // Trigger onPageSelected via code.
                    onPageSelected(0)
                }
            }
        } else if (savedState != null && savedState.containsKey("STATE_CURRENT_PAGE")) {
            content.findContentByPageIndex(savedState.getLong("STATE_CURRENT_PAGE", -1L).toInt())
        } else {
            // If the first page is excluded from paging, it is shown over the pager; otherwise the
            // pager already shows position 0 and only the menu refresh is triggered.
            if (hasContent && contents[0].isExcludeFromPaging) {
                showPage(contents[0], false)
            } else if (hasContent) {
                // Trigger onPageSelected via code.
                onPageSelected(0)
            }
        }

        // Map.plus lets the issue's own tracking properties override the publication's properties
        // that have the same key.
        val trackingProperties = baseIssue.publication.trackingProperties.plus(baseIssue.trackingProperties)

        trackingService.trackEvent(IssueViewed(contentId, contentName, trackingProperties))

        // The current page is known only now, so the menu is invalidated for onPrepareOptionsMenu
        // to look up its bookmark state.
        requireActivity().invalidateOptionsMenu()
    }

    private fun applyTocConfiguration(tocConfiguration: TocConfiguration) {
        this.tocConfiguration = tocConfiguration
        updateTocMenu()
    }

    /**
     * "." means the given content, usually the current page; any other alias is looked up in the
     * issue index. The text is shared only when the page has a sharing filter or sharing is
     * forced. Returns true once the share was started, and false for a blank or unknown alias or a
     * page that cannot be shared.
     */
    private fun shareContentByAlias(content: Content?, pageAlias: String): Boolean {
        val config = viewModel.issuePagerConfiguration
        if (!pageAlias.isBlank()) {
            val pageContent = if (pageAlias == ".") {
                content
            } else {
                config.contentBundle.index.findContentByAlias(pageAlias)
            }
            if (pageContent != null) {
                val sharingFilter = pageContent.sharing

                val force = config.isForceContentSharingEnabled
                if (sharingFilter != null || force) {
                    val text = sharingManager.createPageSharingText(
                        pageContent.id,
                        pageContent.alias,
                        sharingFilter,
                        config.issueId
                    )
                    sharePlainText(text)
                    return true
                }
            }
        }
        return false
    }

    /**
     * The issue id comes from the configuration and the name from the issue. A null sharing text
     * means nothing is shared or tracked.
     */
    private fun shareIssue(issue: KioskIssue) {
        val issueId = viewModel.issuePagerConfiguration.contentId
        val issueName = issue.contentName
        val text = sharingManager.createIssueSharingText(issueId) ?: return

        trackAndShareText(text, issueId, issueName)
    }

    /**
     * Content without an id is ignored, because the share-pages dialog is keyed by page id.
     */
    private fun shareContentById(content: Content) {
        if (content.id != null) {
            showSharePagesDialog(content.id!!)
        }
    }

    private fun showAddBookmarkItem() {
        val item = bookmarkMenuItem ?: return
        // Which of the "add" and "remove" items is shown is decided in onPrepareOptionsMenu.
        setMenuIcon(item, R.bool.custom_bookmark_icon_enabled, R.drawable.ic_bookmark_add, R.drawable.ic_bookmark_add_custom)
        item.setTitle(R.string.bookmark_add)
    }

    private fun showBookmarkAddedToast() {
        showToast(R.string.bookmark_added)
    }

    private fun showBookmarkRemovedToast() {
        showToast(R.string.bookmark_removed)
    }

    /**
     * Shows the bookmark message in a custom layout 105 dp below the top of the screen.
     */
    private fun showToast(text: Int) {
        val inflater = layoutInflater
        @Suppress("InflateParams") val layout = inflater.inflate(R.layout.toast_bookmark, null)

        val textView = layout.findViewById<TextView>(R.id.toast_text)
        textView.setText(text)

        val toast = Toast(requireContext())
        toast.setGravity(Gravity.TOP, 0, ScreenUtils.dpToPx(requireContext(), 105f))
        toast.duration = Toast.LENGTH_SHORT
        toast.view = layout
        toast.show()
    }

    /**
     * Handles both Error view states and failures of the view-model streams. The activity is
     * finished only while this fragment still has a view.
     */
    private fun showError(throwable: Throwable) {
        logger.error(throwable) { "Error while loading issue: ${throwable.message}" }
        // only close the screen while the view exists
        if (view != null) {
            activity?.supportFinishAfterTransition()
        }
    }

    /**
     * Only shows the progress bar; showPager hides it again once the issue is applied.
     */
    private fun showProgress() {
        progressBar?.isVisible = true
    }

    private fun showPager() {
        progressBar?.isVisible = false
        viewPager?.isVisible = true
    }

    /**
     * Unlike the menu toggle, this always adds a bookmark. The screenshot and state are taken from
     * the page shown at that moment, and nothing happens before an issue is loaded.
     */
    private fun addBookmark() {
        val screenshot = createPageScreenshot()
        val page = getCurrentContent()
        val storytellingState = createStorytellingState()
        val issue = issuePagerPagesAdapter?.issue
        if (issue != null) {
            viewModel.updateBookmark(
                issue,
                page,
                screenshot,
                IssuePagerFragmentViewModel.BookmarkAction.ADD_ALWAYS,
                storytellingState
            )
        }
    }

    private fun showRemoveBookmarkItem() {
        val item = bookmarkMenuItem ?: return
        setMenuIcon(item, R.bool.custom_bookmark_icon_enabled, R.drawable.ic_bookmark_remove, R.drawable.ic_bookmark_remove_custom)
        item.setTitle(R.string.bookmark_remove)
    }

    /**
     * Draws the whole fragment view into a bitmap whose width is the visible width. Outside
     * landscape, the height is 3/4 of that width, for example 1080 wide gives 810 tall, so only
     * the top of the view is captured; in landscape the full visible height is used. Returns null
     * when there is no view or the visible rect is empty. It draws views, so it has to run on the
     * main thread.
     */
    private fun createPageScreenshot(): Bitmap? {
        var bitmap: Bitmap? = null
        val rect = Rect()
        view?.let {
            // use the locally visible rect, not the view size
            it.getLocalVisibleRect(rect)
            val screenWidth = rect.width()
            val screenHeight = rect.height()

            if (screenWidth > 0 && screenHeight > 0) {
                // outside of landscape mode the bitmap uses a 4:3 ratio
                val bitmapHeight: Int
                bitmapHeight = if (it.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    (screenWidth * 0.75f).roundToInt()
                } else {
                    screenHeight
                }
                val screenshot = Bitmap.createBitmap(screenWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(screenshot)
                it.draw(canvas)
                bitmap = screenshot
            } else {
                logger.warn { "Invalid screenshot size: ${screenWidth}x$screenHeight" }
            }
        } ?: logger.warn { "No view available for screenshot" }
        return bitmap
    }

    /**
     * The event also carries the current page, which is null when no page can be resolved.
     */
    private fun trackActionUrl(openedActionUrl: String) {
        val content: Content? = getCurrentContent()
        val configContentId = issuePagerConfiguration.contentId
        val name = issuePagerConfiguration.contentName
        trackingService.trackEvent(
            ActionUrlOpened(
                openedActionUrl,
                configContentId,
                name,
                content
            )
        )
    }

    /**
     * TOC and share visibility are set directly. The bookmark item depends on an async lookup, so
     * the menu is invalidated to run onPrepareOptionsMenu again.
     */
    private fun refreshMenus() {
        updateTocMenu()
        updateShareMenu()
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Sharing shows only when it is enabled in the configuration, the share icon is enabled, the
     * issue is not a preview, and isTocEnabled reports the fragment as visible with no overlay.
     */
    private fun updateShareMenu() {
        val item = sharingMenuItem ?: return
        val issueSharingAllowed = with(issuePagerConfiguration) {
            isSharingEnabled && isContentShareIconEnabled
        }
        val notPreview = !issuePagerConfiguration.isPreview
        val tocEnabled = isTocEnabled()
        val share = issueSharingAllowed && notPreview && tocEnabled
        item.isVisible = share
    }

    private fun updateTocMenu() {
        val item = tocMenuItem ?: return

        // The TOC button exists only in PresenterMode.ISSUES.
        val hasToc = when (presenterMode) {
            PresenterMode.ISSUES -> {
                (tocConfiguration?.isTocButtonEnabled ?: false) && isTocEnabled()
            }
            PresenterMode.ARTICLES -> false
        }
        item.isVisible = hasToc
    }

    /**
     * Returns the excluded page if one is shown; otherwise it uses the pager position as an index
     * into the pageable pages. For example, with pages [A, B excluded, C] and position 1, the
     * result is C. viewPager must exist here, so calling this without a view throws.
     */
    private fun getCurrentContent(): Content? {
        // if a page is on stack, it is not added to ContentPagerAdapter, so the logic selecting the content is not correct
        val childFragment = childFragmentManager.findFragmentById(R.id.excluded_page_container)
        if (childFragment is StorytellingPageFragment) {
            return childFragment.content
        }

        val pager = viewPager!!
        val currentItem = pager.currentItem

        val content = contentBundle.index
        val contents = content.contents.filter { !it.isExcludeFromPaging }

        return if (currentItem >= 0 && currentItem < contents.size) contents[currentItem] else null
    }

    /**
     * Handles two URL forms, issue with page and issue alone. It first checks that the URL
     * addresses this issue, then resolves the page and the element to jump to. Returns false when
     * the URL is for another issue or no page is found, so callers can try other handlers.
     */
    private fun handleElementUri(actionUri: Uri): Boolean {
        val actionUrl = actionUri.toString()
        val openIssueByIdAndPageMatcher = Regexes.OPEN_ISSUE_BY_ID_AND_PAGE.matcher(actionUrl)
        val openIssueByIdMatcher = Regexes.OPEN_ISSUE_BY_ID.matcher(actionUrl)
        var pageId: String? = null
        val issueId: String
        if (openIssueByIdAndPageMatcher.matches()) {
            issueId = openIssueByIdAndPageMatcher.group(1)
            pageId = openIssueByIdAndPageMatcher.group(2)
        } else {
            if (!openIssueByIdMatcher.matches()) {
                return false
            }
            issueId = openIssueByIdMatcher.group(1)
        }

        val aliasPattern = Regexes.ALIAS
        val issueAliasMatcher = aliasPattern.matcher(issueId)
        // An alias-form issue id must equal the loaded Issue's alias. Any other id must be
        // "current" or this issue's identifier.
        if (issueAliasMatcher.matches()) {
            val issueAlias = issueAliasMatcher.group(1)
            if (issueAlias != (issuePagerPagesAdapter?.issue as? Issue)?.alias.orEmpty()) return false
        } else if ("current" != issueId) {
            if (issueId != IssueIdentifier.fromContentId(issuePagerConfiguration.contentId)) {
                return false
            }
        }
        logger.debug { "Handling element uri: $actionUri" }

        val elementId = actionUri.fragment
        // pkapp: URIs are opaque: their query is read from the hierarchical form of the same URI.
        val alignment = JumpToElementAlignment.parse(Uri.parse("${actionUri.scheme}://${actionUri.encodedSchemeSpecificPart}").getQueryParameter("align"))

        // Without a page, "current" as the issue id is rejected, and an element id jumps to the
        // element on page index 0; an issue URL with no element returns false.
        if (pageId.isNullOrBlank()) {
            if ("current" == issueId) return false

            if (!elementId.isNullOrBlank()) {
                val index = issuePagerConfiguration.contentBundle.index
                val firstPage = index.findContentByPageIndex(0)
                if (firstPage != null) {
                    navigateToPageWithJump(firstPage, JumpToElementInfo.create(elementId, alignment))
                    return true
                }

                logger.warn { "Could not find page for element: $pageId" }
            }
        } else {
            // "current" as the page id works on whatever is shown. With no element it counts as
            // handled even though nothing changes.
            if ("current" == pageId) {
                if (elementId.isNullOrBlank()) {
                    return true
                }
                jumpToElementOnPage(elementId, alignment)
                return true
            }
            val index = issuePagerConfiguration.contentBundle.index
            // pageId can be a specially formatted actual page id, page alias or page index
            // so we have to try to find the page gracefully
            val aliasInPagerMatcher = aliasPattern.matcher(pageId)
            val pageIndexInPagerMatcher = Regexes.PAGE_INDEX.matcher(pageId)
            val pageInPager = when {
                // An alias is URL-decoded before lookup, a match of the page-index pattern is read
                // as a page index, and anything else is used as a raw page id.
                aliasInPagerMatcher.matches() -> index.findContentByAlias(
                    Uri.decode(aliasInPagerMatcher.group(1) ?: "")
                )
                pageIndexInPagerMatcher.matches() -> index.findContentByPageIndex(
                    pageIndexInPagerMatcher.group(1)
                        .orEmpty()
                        .toInt()
                )
                else -> index.findContentById(pageId)
            }
            if (pageInPager != null) {
                // The page is opened with a back stack entry if it is excluded from paging. For a
                // pageable page, the pager moves to it and the jump is done there.
                navigateToPageWithJump(pageInPager, JumpToElementInfo.create(elementId, alignment))
                return true
            }

            logger.warn { "Could not find page for element: $pageId" }
        }

        return false
    }

    /**
     * Stores the page index, not the pager position. For example, adapter contents [p0, p2] with
     * position 1 stores 2. The page key is left out when there is no adapter, contents, pager or
     * valid position, and the content id is always written.
     */
    private fun saveStorytellingState(storytellingState: StorytellingState) {
        storytellingState.putString("STATE_CONTENT_ID", contentId)
        // if a page is on stack, it is not added to ContentPagerAdapter, so the logic selecting the content is not correct
        val childFragment = childFragmentManager.findFragmentById(R.id.excluded_page_container)
        if (childFragment is StorytellingPageFragment) {
            val content = childFragment.content
            storytellingState.putLong(
                "STATE_CURRENT_PAGE",
                content.pageIndex.toLong()
            )
        } else {
            val pagerAdapter = issuePagerPagesAdapter
            if (pagerAdapter != null) {
                val contents = pagerAdapter.contents
                if (contents != null) {
                    val pager = viewPager
                    if (pager != null) {
                        val currentItem = pager.currentItem
                        if (contents.size > currentItem) {
                            storytellingState.putLong(
                                "STATE_CURRENT_PAGE",
                                contents[currentItem].pageIndex.toLong()
                            )
                        }
                    }
                }
            }
        }
    }

    private fun navigateToPageIndex(pageIndex: Int) {
        val page = issuePagerConfiguration.contentBundle.index.findContentByPageIndex(pageIndex)
        if (page == null) {
            logger.warn { "No page found for index $pageIndex" }
        } else {
            navigateToPage(page)
        }
    }

    /**
     * Limits this fragment's own lifecycle in its parent manager: RESUMED while the pager is
     * visible, STARTED while an excluded page covers it, so the covered pages are paused. commit()
     * is asynchronous, so the change does not take effect at once.
     */
    private fun setPagerResumed(pagerVisible: Boolean) {
        val fragmentManager = requireFragmentManager()
        fragmentManager.let {
            if (Looper.getMainLooper().thread !== Thread.currentThread()) {
                throw IllegalStateException("Invalid usage: Can only be called from main thread")
            }

            val fragmentTransaction = it.beginTransaction()
            fragmentTransaction.setMaxLifecycle(
                this,
                if (pagerVisible) {
                    Lifecycle.State.RESUMED
                } else Lifecycle.State.STARTED
            )
            fragmentTransaction.commit()
        }
    }

    /**
     * Excluded pages are pushed with a back stack entry. Pageable pages only move the pager, and
     * only when it is not already at that page.
     */
    private fun restoreStorytellingState(storytellingState: StorytellingState) {
        if (storytellingState.contains("STATE_CURRENT_PAGE")) {
            val pageIndex = storytellingState.getLong("STATE_CURRENT_PAGE", -1L).toInt()
            val content = contentBundle.index
            val page = content.findContentByPageIndex(pageIndex)
            if (page != null) {
                if (page.isExcludeFromPaging) {
                    navigateToPage(page)
                } else {
                    val pager = viewPager
                    // The pager counts only pageable pages, so the page's position in the adapter
                    // is used, not its page index.
                    val position = issuePagerPagesAdapter?.contents?.indexOf(page)
                    if (pager != null && position != null && pager.currentItem != position) {
                        pager.currentItem = position
                    }
                }
            }
        }
    }

    /**
     * Both navigate helpers always add a back stack entry, but only excluded pages use it;
     * showPage clears the back stack for pageable pages.
     */
    private fun navigateToPage(page: Content) {
        showPage(page, addToBackstack = true)
    }

    private fun navigateToPageWithJump(page: Content, jumpToElementInfo: JumpToElementInfo) {
        showPage(page, addToBackstack = true, jumpToElementInfo = jumpToElementInfo)
    }

    /**
     * The central navigation step. Excluded pages replace the fragment in the excluded-page
     * container and pause the pager. Pageable pages clear the child back stack, remove any
     * leftover excluded fragment, pop the enclosing MultiIssueFragment's child, and then move the
     * pager or jump within the current page.
     */
    @Suppress("ComplexMethod")
    private fun showPage(page: Content, addToBackstack: Boolean, jumpToElementInfo: JumpToElementInfo? = null) {
        val fragmentManager = childFragmentManager
        val pagerAdapter = checkNotNull(issuePagerPagesAdapter)
        val excluded = page.isExcludeFromPaging

        if (excluded) {
            val containerId = R.id.excluded_page_container
            // if we want to go to same page which is already on stack, we don't need to create another fragment
            val childFragment = fragmentManager.findFragmentById(containerId)
            // If the same page id is already shown, the fragment is reused and only the jump is
            // applied.
            if (childFragment is StorytellingPageFragment) {
                val content = childFragment.content
                if (content.id == page.id) {
                    if (jumpToElementInfo != null) {
                        childFragment.jumpToElement(jumpToElementInfo.elementId, jumpToElementInfo.alignment)
                    }
                    return
                }
            }

            val builder = StorytellingPageFragment.Builder()
            builder.content(page)

            when (presenterMode) {
                PresenterMode.ISSUES -> builder.backgroundColor(ContextCompat.getColor(requireContext(), R.color.excluded_page_background))
                PresenterMode.ARTICLES -> builder.backgroundColor(ContextCompat.getColor(requireContext(), R.color.excluded_page_background_secondary))
            }

            builder.preview(issuePagerConfiguration.isPreview)
            builder.folder(purpleContentProvider.folder)

            val fragment = storytellingFragmentFactory.createFragment(builder)
            // The jump is requested before the fragment is attached, so the page fragment has to
            // keep it until its content is ready.
            if (jumpToElementInfo != null) {
                fragment.jumpToElement(jumpToElementInfo.elementId, jumpToElementInfo.alignment)
            }

            fragmentManager.let {
                if (Looper.getMainLooper().thread !== Thread.currentThread()) {
                    throw IllegalStateException("Invalid usage: Can only be called from main thread")
                }

                val fragmentTransaction = it.beginTransaction()
                fragmentTransaction.replace(containerId, fragment)
                if (addToBackstack) {
                    // Entries for excluded pages share this name, and their number decides whether
                    // onBackStackChanged resumes the pager.
                    fragmentTransaction.addToBackStack("EXCLUDED_PAGE")
                }
                fragmentTransaction.commit()
                // Runs the transaction at once so that findFragmentById, and with it
                // getCurrentContent and saveStorytellingState, sees the new page straight away.
                it.executePendingTransactions()
            }
            // Pause the pager while an excluded page is shown
            setPagerResumed(false)
        } else {
            // This is the page's position in the adapter's pageable list, not Content.pageIndex;
            // it is -1 if the adapter does not hold the page.
            val pageIndex = pagerAdapter.contents.indexOf(page)

            // pop all back stack items.
            if (fragmentManager.backStackEntryCount > 0) {
                FragmentUtils.clearBackStack(fragmentManager)
            }

            // Remove a fragment that is still shown in the excluded page container
            val childFragment = fragmentManager.findFragmentById(R.id.excluded_page_container)
            // Removes a fragment that was placed without a back stack entry, which clearing the
            // back stack alone would leave behind.
            childFragment?.let {
                val tr = fragmentManager.beginTransaction()
                tr.remove(it)
                tr.commitNow()
            }

            val pager = viewPager

            var multiIssueFragment = parentFragment
            while (multiIssueFragment != null && multiIssueFragment !is MultiIssueFragment) {
                multiIssueFragment = multiIssueFragment.parentFragment
            }
            (multiIssueFragment as? MultiIssueFragment)?.popChildFragment()

            if (pager != null) {
                if (pager.currentItem == pageIndex) {
                    // Already on page, no need to jump
                    if (jumpToElementInfo != null) {
                        val currentPage = pagerAdapter.currentPage
                        if (currentPage != null) {
                            val storytellingPageFragment = currentPage.first as StorytellingPageFragment?
                            storytellingPageFragment?.jumpToElement(jumpToElementInfo.elementId, jumpToElementInfo.alignment)
                        }
                    }
                    // In all cases make sure the ViewPager is resumed
                    setPagerResumed(true)
                } else {
                    // Not yet on page: prepare the jump and then set the current item
                    if (jumpToElementInfo != null) {
                        // The adapter keeps the jump until the fragment at that position is ready,
                        // because that fragment may not exist yet.
                        pagerAdapter.setPendingJumpToElement(pageIndex, jumpToElementInfo)
                    }
                    pager.currentItem = pageIndex
                }
            }
        }
    }

    /**
     * An excluded page over the pager gets the jump first. Otherwise the adapter's current page
     * fragment gets it, or the request is dropped when no page is current.
     */
    private fun jumpToElementOnPage(elementId: String, alignment: JumpToElementAlignment) {
        val fragmentManager = childFragmentManager
        // Check if there is an active exclude page
        val childFragment = fragmentManager.findFragmentById(R.id.excluded_page_container)
        if (childFragment is StorytellingPageFragment) {
            childFragment.jumpToElement(elementId, alignment)
        } else {
            // Try to find the current page
            val currentPage = issuePagerPagesAdapter?.currentPage
            if (currentPage != null) {
                val fragment = currentPage.first as StorytellingPageFragment?
                fragment?.jumpToElement(elementId, alignment)
            }
        }
    }

    /**
     * Back handling is left entirely to the view model.
     */
    override fun onBackPressed() {
        viewModel.onBackPressed()
    }

    /**
     * clear() rather than dispose() keeps both composites usable when the view is recreated. The
     * popup is dismissed because it is anchored to the activity's content view.
     */
    override fun onViewDestroyed() {
        super.onViewDestroyed()

        disposables.clear()
        childFragmentManager.removeOnBackStackChangedListener(this)

        menuDisposables.clear()
        tocPopupWindow?.dismiss()
        tocPopupWindow = null

        viewPager = null
        progressBar = null
    }

    /**
     * && binds tighter than ||, so the attached fragment becomes the script context when it is the
     * adapter's current page, or when it is the fragment in the excluded container.
     * identityHashCode is used to compare fragment identities.
     */
    override fun onPageFragmentAttached(fragment: StorytellingPageFragment) {
        val currentPage = issuePagerPagesAdapter?.currentPage
        if (currentPage != null && System.identityHashCode(currentPage.first) == System.identityHashCode(fragment) ||
            System.identityHashCode(childFragmentManager.findFragmentById(R.id.excluded_page_container)) == System.identityHashCode(fragment)
        ) {
            scriptEngine.setActiveContext(fragment.scriptContext)
        }
    }

    /**
     * Saves the current page's index, not its pager position, under the same key that storytelling
     * states use.
     */
    override fun onSaveViewState(outState: Bundle) {
        super.onSaveViewState(outState)

        val currentItem = viewPager?.currentItem
        val contents = issuePagerPagesAdapter?.contents
        if (currentItem != null && contents != null && contents.isNotEmpty()) {
            val content = contents[currentItem]
            content?.let {
                outState.putLong("STATE_CURRENT_PAGE", it.pageIndex.toLong())
            }
        }
    }

    /**
     * Must run with a StorytellingFragment as the parent, whose sub-component builds this
     * fragment's component. Any other parent throws.
     */
    override fun injectDependencies(context: Context) {
        // Only a StorytellingFragment parent can supply the sub-component, which receives this
        // fragment's arguments and the fragment itself.
        val parent = parentFragment
        if (parent is StorytellingFragment) {
            val subComponent = parent.contentLoaderComponent
            val builder = subComponent.issuePagerFragmentComponentBuilder().apply {
                issuePagerArgs(IssuePagerArgs(requireArguments()))
                fragment(this@IssuePagerFragment)
            }
            issuePagerFragmentComponent = builder.build()
        } else {
            throw IllegalStateException("parentFragment is not ContentLoaderFragment")
        }

        // Injection has to come after the component is built, because getFragmentComponent reads
        // the lateinit field.
        getFragmentComponent().inject(this)
    }

    /**
     * When the purchase web page is enabled, opens the purchased or not-purchased URL with the
     * screen options decoded from it; embedded mode also disables the app menu. Otherwise,
     * whatever the purchase outcome, routes to the kiosk purchase action URL for this issue.
     */
    override fun onPurchaseResult(purchased: Boolean) {
        val configContentId = issuePagerConfiguration.contentId
        val issueId = ContentIds.toIssueId(configContentId)

        val configurationManager = presenterContext.getConfigurationManager()
        if (configurationManager.isPurchaseWebPageEnabled) {
            val url = if (purchased) configurationManager.purchasedUrl else configurationManager.notPurchasedUrl
            val uri = url.toUri()
            val config = ScreenConfig.fromActionUrl(ActionUrl(uri), false, true)
            val isModeEmbedded = config.displayMode == DisplayMode.EMBEDDED

            openUrlInPurple(
                uri,
                isModeEmbedded,
                config.isShowTitleBar,
                config.isShowAppLogo,
                config.isShowStatusBar,
                config.isShowNavigation,
                isModeEmbedded
            )
        } else {
            // Locale.ENGLISH keeps the formatted URL the same on every device language.
            val contentUrl = String.format(Locale.ENGLISH, "purple://kiosk/issue/%s/purchase", issueId)
            actionUrlManager.handleActionUrl(contentUrl)
        }
    }

    /**
     * Switches to the main thread because the screenshot draws views.
     */
    override suspend fun getScreenshotOfCurrentPage(): Bitmap? {
        return withContext(Dispatchers.Main) {
            createPageScreenshot()
        }
    }

    override suspend fun getContent(): Content? {
        return getCurrentContent()
    }

    override suspend fun getIssue(): KioskIssue? {
        return issuePagerPagesAdapter?.issue
    }

    /**
     * Handles only request code 1 with RESULT_OK. The "index" extra is a page index, not a pager
     * position; -1 or an unknown page is ignored, and a known page is opened with a back stack
     * entry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data?.hasExtra("index") == true) {
            val pageIndex = data.getIntExtra("index", -1)
            if (pageIndex > -1) {
                val page = contentBundle.index.findContentByPageIndex(pageIndex) ?: return
                navigateToPage(page)
            }
        }
    }

    /**
     * Only invalidates the menu so the bookmark and share items match the new page; applyIssue
     * also calls this by hand for position 0.
     */
    override fun onPageSelected(position: Int) {
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Runs on every scroll callback and asks each page fragment to recheck its visibility, reusing
     * one scratch Rect for all of them.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val fragmentManager = childFragmentManager
        val fragments = fragmentManager.fragments
        val rect = Rect()
        for (fragment in fragments) {
            if (fragment is StorytellingPageFragment) {
                fragment.checkVisibility(rect)
            }
        }
    }

    /**
     * Takes a page index, not a pager position.
     */
    override fun goToPage(pageIndex: Int) {
        navigateToPageIndex(pageIndex)
    }

    /**
     * Repeats the visibility check once scrolling settles, so pages that end up fully shown or
     * hidden are updated.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            val fragmentManager = childFragmentManager
            val fragments = fragmentManager.fragments
            val rect = Rect()
            for (fragment in fragments) {
                if (fragment is StorytellingPageFragment) {
                    fragment.checkVisibility(rect)
                }
            }
        }
    }

    /**
     * Sends each storytelling action to the matching navigation or URL handling; action types not
     * listed here are ignored.
     */
    override fun onStorytellingAction(storytellingAction: StorytellingAction) {
        logger.debug { "Handling storytelling action: $storytellingAction" }

        when (storytellingAction) {
            is STOpenPageAction -> {
                val pageId = storytellingAction.pageId
                openPageById(pageId)
            }
            is STOpenUrlAction -> {
                // Tries, in order: an element URI of this issue, opening inside the app (unless
                // isOpenExternally is set), then actionUrlManager. The URL is tracked only when
                // one of them handles it.
                val actionUrl = storytellingAction.url
                val actionUri = Uri.parse(actionUrl)

                if (handleElementUri(actionUri)) {
                    trackActionUrl(actionUrl)
                    return
                }
                if (!storytellingAction.isOpenExternally && openUriInPurple(
                        actionUri,
                        storytellingAction.isAllowOpenExternally,
                        storytellingAction.isImmersiveMode
                    )
                ) {
                    trackActionUrl(actionUrl)
                    return
                }
                if (!actionUrlManager.handleActionUrl(actionUri.toString())) {
                    logger.warn { "Unhandled storytelling action: $storytellingAction" }
                    return
                }
                trackActionUrl(actionUrl)
            }
            is STOpenWebUrlAction -> {
                when (storytellingAction.target) {
                    STOpenWebUrlAction.Target.MODAL_OR_PURPLE -> {
                        with(storytellingAction) {
                            // The web view is always embedded here. Modal mode also disables the
                            // app menu.
                            val disableAppMenu = mode == STOpenWebUrlAction.Mode.MODAL
                            val showTitleBar = isShowTitleBar
                            // Showing the title bar forces the status bar on too: title true and
                            // status false still shows the status bar.
                            val showStatusBar = showTitleBar || isShowStatusBar

                            val showNavigation = isShowNavigation
                            val showAppLogo = isShowAppLogo

                            val uri = url.toUri()
                            openUrlInPurple(uri, true, showTitleBar, showAppLogo, showStatusBar, showNavigation, disableAppMenu)
                        }
                    }
                    // The URL target hands the address to IntentUtils. Other targets do nothing.
                    STOpenWebUrlAction.Target.URL -> openUrl(storytellingAction.url)
                    else -> {
                    }
                }
            }
            is STOpenArtefactAction -> {
                val actionUrl = storytellingAction.actionUrl
                if (!actionUrlManager.handleActionUrl(actionUrl)) {
                    logger.warn { "Unhandled action url: $actionUrl" }
                }
            }
            is STOpenFileAction -> {
                // Needs a context because scheme-less file names are resolved to this issue's
                // stored files.
                context?.let { c ->
                    val filename = storytellingAction.url
                    var uri = filename.toUri()
                    val scheme = uri.scheme
                    if (scheme == null || scheme.isBlank()) {
                        // Patch if uri string is a filename w/o protocol
                        uri = FileRepository
                            .getFileUri(
                                c,
                                ContentIds.toIssueId(contentId),
                                filename.substringAfterLast('/')
                            )
                    }
                    when (storytellingAction.target) {
                        STOpenFileAction.Target.MODAL_OR_PURPLE -> {
                            with(storytellingAction) {
                                val disableAppMenu = mode == STOpenFileAction.Mode.MODAL
                                val showTitleBar = isShowTitleBar
                                val showStatusBar = showTitleBar || isShowStatusBar

                                val showNavigation = isShowNavigation

                                openUrlInPurple(uri, true, showTitleBar, isShowAppLogo, showStatusBar, showNavigation, disableAppMenu)
                            }
                        }
                        // The FILE target opens the file in an external app through ACTION_VIEW.
                        STOpenFileAction.Target.FILE -> openExternalUri(uri)
                        else -> {
                        }
                    }
                }
            }
        }
    }

    private fun openPageById(pageId: String) {
        // A page id that is not found is logged and ignored.
        val page = issuePagerConfiguration.contentBundle.index.findContentById(pageId)
        if (page == null) {
            logger.warn { "No page found for id $pageId" }
            return
        }
        navigateToPage(page)
    }

    /**
     * The pager is resumed only when the child back stack is empty, meaning no excluded page is
     * stacked; this step is skipped while the adapter does not exist. The menus are refreshed in
     * either case.
     */
    override fun onBackStackChanged() {
        issuePagerPagesAdapter?.let {
            setPagerResumed(childFragmentManager.backStackEntryCount == 0)
        }

        refreshMenus()
    }

    override fun onDestroy() {
        menuDisposables.clear()
        super.onDestroy()
    }

    override fun onDestroyOptionsMenu() {
        menuDisposables.clear()
        super.onDestroyOptionsMenu()
    }

    /**
     * Pairs with the registration in onResume, so this fragment handles action URLs only while it
     * is resumed.
     */
    override fun onPause() {
        actionUrlManager.removeActionUrlHandler(this)
        super.onPause()
    }

    override fun getAppComponent(): BaseActivityCallbacks {
        return presenterContext.getContentPresenter()
    }

    override fun getFragmentComponent(): IssuePagerFragmentComponent = issuePagerFragmentComponent

    /**
     * This fragment supplies no action bar configuration of its own.
     */
    override fun getActionBarConfiguration(): ActionBarConfiguration? = null

    override fun showContent() {
        viewModel.showContent()
    }

    /**
     * Tells the view model and also sends IssueEndReachedEvent.
     */
    override fun onIssueEndReached() {
        viewModel.onIssueEndReached()
        trackingService.trackEvent(IssueEndReachedEvent(contentId, contentName))
    }

    /**
     * All matchers are prepared up front, and the when branches are tried in order, with the first
     * match winning. A share URL whose extra conditions fail falls through to later branches. The
     * navigate and TOC branches return true even when no page or TOC is found, so the URL counts
     * as consumed. Anything unmatched is tried as an element URI.
     */
    override fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        val uri = actionUrl.uri
        val url = uri.toString()

        val navigateByIdMatcher = Regexes.NAVIGATE_BY_ID.matcher(url)
        val navigateByAliasMatcher = Regexes.NAVIGATE_BY_ALIAS.matcher(url)
        val navigateByIndexMatcher = Regexes.NAVIGATE_BY_INDEX.matcher(url)
        val addBookmarkMatcher = Regexes.ADD_BOOKMARK.matcher(url)
        val sharePageByAliasMatcher = Regexes.SHARE_PAGE_BY_ALIAS.matcher(url)
        val shareIssueMatcher = Regexes.SHARE_ISSUE.matcher(uri.toString())
        val shareCurrentPageMatcher = Regexes.SHARE_CURRENT_PAGE.matcher(uri.toString())

        val bundle = issuePagerConfiguration.contentBundle
        val index = bundle.index

        return when {
            shareCurrentPageMatcher.matches() && isTocEnabled() -> {
                // share the currently displayed page or issue
                val issue = issuePagerPagesAdapter?.issue
                val currentPage = getCurrentContent()

                if (issue != null && currentPage != null) {
                    shareIssueOrPage(issue, currentPage)
                }
                true
            }
            shareIssueMatcher.matches() && issuePagerConfiguration.isSharingEnabled && isTocEnabled() -> {
                issuePagerPagesAdapter?.issue?.let(::shareIssue)
                true
            }
            navigateByAliasMatcher.matches() -> {
                index.findContentByAlias(navigateByAliasMatcher.group(1))?.let(::navigateToPage)
                true
            }
            navigateByIndexMatcher.matches() -> {
                // The captured group is a page index, as in navigateToPageIndex.
                val pageIndex = Integer.valueOf(navigateByIndexMatcher.group(1))
                index.findContentByPageIndex(pageIndex)?.let(::navigateToPage)
                true
            }
            navigateByIdMatcher.matches() -> {
                index.findContentById(navigateByIdMatcher.group(1))?.let(::navigateToPage)
                true
            }
            Regexes.SHOW_TOC.matcher(url).matches() -> {
                // a table of contents is only shown for more than one navigation node
                val navigation = bundle.navigation
                // With a single navigation node or none, the URL is consumed but only a warning is
                // logged.
                if (navigation != null && navigation.navigationNodes.size > 1) {
                    showTocPopup()
                } else {
                    logger.warn { "No ToC available for: " + issuePagerConfiguration.contentName }
                }
                true
            }
            sharePageByAliasMatcher.matches() -> {
                val alias = sharePageByAliasMatcher.group(1)
                val currentPage = getCurrentContent()
                // Returns whether the page was actually shared, so an alias that cannot be shared
                // stays unhandled.
                shareContentByAlias(currentPage, alias)
            }
            addBookmarkMatcher.matches() -> {
                // add a bookmark for the currently opened page
                addBookmark()
                true
            }
            else -> {
                handleElementUri(uri)
            }
        }
    }

    /**
     * Gives a fresh state holding only the content id and, when it can be resolved, the current
     * page index; bookmarks store it.
     */
    fun createStorytellingState(): StorytellingState {
        val storytellingState = StorytellingState()
        saveStorytellingState(storytellingState)
        return storytellingState
    }

    /**
     * Makes the changed fragment the script context only when it is the adapter's current page.
     * currentPage.second is compared with the pager position, so changes in off-screen pages do
     * not refresh the menus.
     */
    override fun onPageFragmentChanged(fragment: StorytellingPageFragment) {
        val currentPage = issuePagerPagesAdapter?.currentPage
        if (currentPage != null && System.identityHashCode(currentPage.first) == System.identityHashCode(fragment)) {
            scriptEngine.setActiveContext(fragment.scriptContext)
        }

        if (currentPage != null) {
            if (currentPage.second == viewPager?.currentItem) {
                refreshMenus()
            }
        }
    }

    /**
     * Returns at most one entry, CONTENT_PAGE_TITLE, holding the localized title of the current
     * pageable page, or "" when it has none. The map is empty when there is no pager.
     */
    fun getContentPageParams(): Map<String, String> = HashMap<String, String>(1).also {
        val contents = contentBundle.index.contents.filter { !it.isExcludeFromPaging }
        val pager = viewPager ?: return@also
        val currentPageIndex = pager.currentItem
        // currentItem is a pager position, so it indexes the pageable contents only.
        // Out-of-range positions give an empty map.
        if (currentPageIndex < contents.size) {
            contents[currentPageIndex]?.let { content ->
                it["CONTENT_PAGE_TITLE"] = content.titles.localizedString ?: ""
            }
        }
    }

    /**
     * Despite its name, this also gates the share menu and the share action URLs. It returns false
     * when the fragment is not visible, not visible to the user, or when the overlay container
     * holds a fragment.
     */
    fun isTocEnabled(): Boolean {
        if (!isVisible) {
            return false
        }

        val isVisibleToUser = FragmentUtils.isVisibleToUser(this)
        val hasPopUp = childFragmentManager.findFragmentById(R.id.overlay_container) != null

        return isVisibleToUser && !hasPopUp
    }

    /**
     * Sends the displayed and viewed events, then one PageMetricTracking event for each metric in
     * the page's custom data JSON, with the value converted to double. Custom data that does not
     * parse is ignored and produces no metric events.
     */
    fun onPageDisplayed(content: Content) {
        trackingService.trackEvent(PageDisplayedEvent(contentId, contentName, content))
        trackingService.trackEvent(PageViewedTracking(contentId, contentName, content))
        val customData = content.customData
        val screenConfigData = try {
            ErrorMapper.createGson().fromJson(customData, ScreenConfigData::class.java)
        } catch (e: JsonSyntaxException) {
            // Ignore invalid custom data.
            null
        }
        screenConfigData?.metrics?.let { map ->
            for ((name, value) in map) {
                trackingService.trackEvent(
                    PageMetricTracking(
                        contentId,
                        contentName,
                        content,
                        name,
                        value.toDouble()
                    )
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pager = view.findViewById<ViewPager>(R.id.view_pager)
        // The adapter was created in onCreate, so the recreated view reuses it along with its
        // contents.
        pager.adapter = issuePagerPagesAdapter
        pager.overScrollMode = View.OVER_SCROLL_NEVER
        pager.setAnimationCacheEnabled(false)
        pager.addOnPageChangeListener(this)
        viewPager = pager

        progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar?.let {
            ProgressBarColors.setProgressColor(it, R.color.progress_bar)
        }
        // Pairs with the removal in onViewDestroyed, so back stack changes are reported only while
        // the view exists.
        childFragmentManager.addOnBackStackChangedListener(this)

        // apply issue when present
        disposables += viewModel
            .viewState
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = ::showError, onNext = { viewState ->
                when (viewState) {
                    IssuePagerFragmentViewModel.ViewState.Loading -> showProgress()
                    is IssuePagerFragmentViewModel.ViewState.Loaded -> {
                        // applyIssue invalidates the menu before the TOC configuration arrives;
                        // applyTocConfiguration then updates the TOC item itself.
                        applyIssue(viewState.issue)
                        applyTocConfiguration(viewState.tocConfiguration)
                    }
                    is IssuePagerFragmentViewModel.ViewState.Error -> showError(viewState.throwable)
                }.exhaustive
            })

        // Show a toast when a bookmark is added or removed
        disposables += viewModel
            .notifications
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = ::showError, onNext = { notification ->
                if (notification == IssuePagerFragmentViewModel.Notification.BookmarkAdded) {
                    showBookmarkAddedToast()
                } else if (notification == IssuePagerFragmentViewModel.Notification.BookmarkRemoved) {
                    showBookmarkRemovedToast()
                }
            })
    }

    /**
     * Home closes the whole presenter instead of going back one page.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            presenterContext.close()
            return true
        }

        return when (itemId) {
            R.id.menu_bookmark -> {
                val screenshot = createPageScreenshot()
                val content = getCurrentContent()
                val storytellingState = createStorytellingState()
                val issue = issuePagerPagesAdapter?.issue
                if (issue != null) {
                    // Disabled so it cannot be toggled twice; setBookmarkVisible enables it again
                    // when the next bookmark state arrives. Without an issue the item stays
                    // enabled and nothing happens.
                    item.isEnabled = false
                    viewModel.updateBookmark(
                        issue,
                        content,
                        screenshot,
                        IssuePagerFragmentViewModel.BookmarkAction.TOGGLE,
                        storytellingState
                    )
                }
                true
            }
            R.id.menu_toc -> {
                showTocPopup()
                true
            }
            R.id.menu_share -> {
                val issue = issuePagerPagesAdapter?.issue
                val currentPage = getCurrentContent()
                if (issue != null && currentPage != null) {
                    shareIssueOrPage(issue, currentPage)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * With page sharing allowed, sharingCount is every page when sharing is forced, otherwise the
     * pages that have a sharing filter. A one-page issue whose page can be shared shares that page
     * directly, some shareable pages open the share-pages dialog, and none shares the issue.
     * Without page sharing, a granted issue first tries the current page and falls back to the
     * issue.
     */
    private fun shareIssueOrPage(issue: KioskIssue, currentPage: Content) {
        val config = viewModel.issuePagerConfiguration
        val forceSharing = config.isForceContentSharingEnabled
        val sharingGranted = config.isSharingEnabled
        when {
            sharingGranted && config.isPageSharingEnabled -> {
                val index = config.contentBundle.index
                // Counts every page, including those excluded from paging.
                val pageCount = config.contentBundle.index.contents.size
                val sharingCount = if (forceSharing) {
                    pageCount
                } else {
                    index.contents
                        .filter { it.sharing != null }
                        .size
                }

                when {
                    pageCount == 1 && sharingCount == 1 -> {
                        shareContentByAlias(currentPage, ".")
                    }
                    sharingCount > 0 -> shareContentById(currentPage)
                    else -> shareIssue(issue)
                }
            }
            // The condition itself shares the page: when sharing is granted, shareContentByAlias
            // runs here, and the issue is shared only if that returns false. When sharing is not
            // granted, the issue is shared right away.
            !sharingGranted || !shareContentByAlias(currentPage, ".") -> shareIssue(issue)
        }
    }

    /**
     * The adapter is built from injected fields, so injectDependencies must have run before this
     * point.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        setHasOptionsMenu(true)
        issuePagerPagesAdapter =
            ContentPagerAdapter(this, storytellingFragmentFactory, kioskPurchasesManager, presenterMode)
    }

    /**
     * Share and TOC start hidden and are shown by the update helpers. The bookmark item starts
     * disabled until its state loads.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.issue_pager, menu)
        // initialize Share Menu item
        var item = menu.findItem(R.id.menu_share)
        item.isVisible = false
        setMenuIcon(item, R.bool.custom_share_icon_enabled, R.drawable.ic_share, R.drawable.ic_share_custom)
        sharingMenuItem = item

        // initialize Bookmark Menu item
        val previousBookMarkMenuItem = bookmarkMenuItem
        item = menu.findItem(R.id.menu_bookmark)
        item.isEnabled = false
        // When the menu is rebuilt, the previous item's visibility and icon are carried over, so
        // the item keeps its add or remove state while the lookup runs again; otherwise the
        // configuration decides.
        item.isVisible = previousBookMarkMenuItem?.isVisible
            ?: (
                issuePagerConfiguration.isBookmarksEnabled &&
                    issuePagerConfiguration.isBookmarkMenuEnabled &&
                    !issuePagerConfiguration.isPreview
                )
        if (previousBookMarkMenuItem != null) {
            item.icon = previousBookMarkMenuItem.icon
        } else {
            setMenuIcon(item, R.bool.custom_bookmark_icon_enabled, R.drawable.ic_bookmark_add, R.drawable.ic_bookmark_add_custom)
        }
        bookmarkMenuItem = item

        // initialize Toc Menu item
        item = menu.findItem(R.id.menu_toc)
        item.isVisible = false
        setMenuIcon(item, R.bool.custom_toc_icon_enabled, R.drawable.ic_toc, R.drawable.ic_toc_custom)
        tocMenuItem = item
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_issue_pager, container, false)
    }

    /**
     * Each resume tracks the current page as viewed again, along with its metrics, but does not
     * send PageDisplayedEvent. Afterwards it clears the adapter's saved-state flag and registers
     * for action URLs.
     */
    override fun onResume() {
        super.onResume()
        getCurrentContent()?.let { content ->
            trackingService.trackEvent(PageViewedTracking(contentId, contentName, content))
            val customData = content.customData
            val screenConfigData = try {
                ErrorMapper.createGson().fromJson(customData, ScreenConfigData::class.java)
            } catch (e: JsonSyntaxException) {
                // Ignore invalid custom data.
                null
            }
            screenConfigData?.metrics?.let { map ->
                for ((name, value) in map) {
                    trackingService.trackEvent(
                        PageMetricTracking(
                            contentId,
                            contentName,
                            content,
                            name,
                            value.toDouble()
                        )
                    )
                }
            }
        }
        issuePagerPagesAdapter?.setStateSaved(false)
        actionUrlManager.addActionUrlHandler(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The adapter is told before super saves state; onResume sets the flag back to false.
        issuePagerPagesAdapter?.setStateSaved(true)
        super.onSaveInstanceState(outState)
    }

    /**
     * Handles only a bookmark extra that belongs to this issue. The extra is removed so it is not
     * applied again, the child back stack is popped up to and including the external fragment
     * entry, and the saved page is restored. Bookmarks for other issues are left in the intent.
     */
    override fun onNewIntent(intent: Intent) {
        if (intent.hasExtra("EXTRA_BOOKMARK")) {
            val bookmark: Bookmark = intent.getParcelableExtra("EXTRA_BOOKMARK")
            if (ContentIds.toIssueId(contentId) == bookmark.issueId) {
                // remove extra after usage
                intent.removeExtra("EXTRA_BOOKMARK")
                try {
                    val fragmentManager = childFragmentManager
                    // The entry with this tag is popped as well.
                    fragmentManager.popBackStack(EXTERNAL_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    val storytellingState = StorytellingState.fromByteArray(bookmark.state)
                    restoreStorytellingState(storytellingState)
                } catch (e: IOException) {
                    logger.error(e) { "Could not restore bookmark state: ${e.message}" }
                }
            }
        }
        super.onNewIntent(intent)
    }

    /**
     * Subscribes again to the bookmark state of the current page, replacing any earlier
     * subscription. Pending shows the item disabled, Loading leaves it unchanged, Unavailable
     * hides it, and Loaded picks the add or remove item depending on whether the page already has
     * bookmarks. With no current page, the bookmark item keeps its previous state.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        getCurrentContent()?.let { content ->
            menuDisposables.clear()
            menuDisposables += viewModel.getBookmarkState(content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bookmarkState ->
                    when (bookmarkState) {
                        IssuePagerFragmentViewModel.BookmarkState.Pending -> {
                            setBookmarkVisible(true)
                            bookmarkMenuItem?.isEnabled = false
                        }
                        IssuePagerFragmentViewModel.BookmarkState.Loading -> {}
                        IssuePagerFragmentViewModel.BookmarkState.Unavailable -> setBookmarkVisible(false)
                        is IssuePagerFragmentViewModel.BookmarkState.Loaded -> {
                            if (bookmarkState.bookmarks.isEmpty()) {
                                showAddBookmarkItem()
                            } else {
                                showRemoveBookmarkItem()
                            }
                            setBookmarkVisible(true)
                        }
                    }.exhaustive
                }, { throwable -> logger.warn { "Could not get bookmark state: ${throwable.message}" } })
        }

        updateTocMenu()
        updateShareMenu()
    }

    /**
     * Only an open popup is resized and moved, using display metrics that already reflect the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        tocPopupWindow?.let {
            val tocDimensions = createTocDimensions()
            it.updateLayout(createTocPosition(tocDimensions), tocDimensions)
        }
    }
}

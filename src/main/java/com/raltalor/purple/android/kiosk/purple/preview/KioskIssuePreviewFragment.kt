/*
 * Shows a preview of one kiosk issue: an issue info panel next to a scrolling list of preview
 * pages, both driven by states from KioskIssuePreviewViewModel. onViewCreated sets up the views,
 * with the list's direction taken from the screen orientation. onStart subscribes to viewState,
 * and updateUi binds the issue and fills the adapter. A page state slides the info container to
 * the edge and reveals content (animateToBundle); an empty page state or Hidden slides it back to
 * the centre (animateInfoOut). PreviewScrollAnimator scrubs collapse animations from the list's
 * scroll position. Short taps close the preview; view references are dropped in onViewDestroyed,
 * so late callbacks check isAdded first.
 */
package com.raltalor.purple.android.kiosk.purple.preview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.app.ScreenConfig
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.commons.bundle.Navigation
import com.raltalor.purple.android.commons.bundle.NavigationNode
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor
import com.raltalor.purple.android.commons.view.ViewUtils
import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.kiosk.purple.FragmentComponent
import com.raltalor.purple.android.kiosk.purple.IssueInfoView
import com.raltalor.purple.android.kiosk.purple.KioskBaseFragment
import com.raltalor.purple.android.kiosk.purple.KioskIssueInfoView
import com.raltalor.purple.android.kiosk.purple.KioskUtils
import com.raltalor.purple.android.kiosk.purple.OfflineDialog
import com.raltalor.purple.android.kiosk.purple.ga.tracking.event.IssuePreviewShownEvent
import com.raltalor.purple.android.kiosk.purple.ga.tracking.event.PaidIssuePreviewShownEvent
import com.raltalor.purple.android.kiosk.purple.ga.tracking.event.PreviewContentOpenedEvent
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.common.fragment.FragmentUtils
import com.raltalor.purple.storytellingengine.android.widget.animation.CancelAwareAnimatorListener
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.wasabeef.recyclerview.animators.SlideInRightAnimator
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import javax.inject.Inject
import mu.KLogging
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Serves as the adapter's listener, the info view's click listener and the touch listener for both
 * the root view and the list. Those callbacks route into the same close, open-content and download
 * paths.
 */
class KioskIssuePreviewFragment :
    KioskBaseFragment(),
    PreviewAdapter.PreviewAdapterListener,
    View.OnClickListener,
    View.OnTouchListener {

    /**
     * Injected fields are lateinit, so they must be filled by injectDependencies before onCreate
     * builds the adapter. Reading them earlier throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var issueContentManager: IssueContentManager

    @Inject
    lateinit var kioskContext: KioskContext

    @Inject
    lateinit var connectivityService: ConnectivityMonitor

    @Inject
    lateinit var trackingService: KioskTrackingService

    /**
     * The view fields from here down are set in onViewCreated and nulled in onViewDestroyed. Code
     * that can run after the view is gone reads them through local copies and null checks.
     */
    private var loadingIndicator: ProgressBar? = null

    private var previewList: RecyclerView? = null

    private var issueInfoView: KioskIssueInfoView? = null

    private var issueInfoContainer: View? = null

    private var headerContainer: View? = null

    /**
     * Created lazily on first access, which happens in onStart. It is scoped to this fragment, so
     * it survives configuration changes together with its state stream.
     */
    private val viewModel: KioskIssuePreviewViewModel by lazy {
        ViewModelProvider(this, defaultViewModelProviderFactory).get(
            KioskIssuePreviewViewModel::class.java
        )
    }

    /**
     * KLogging supplies the logger used by updateUi and the error handler in onStart.
     */
    companion object : KLogging() {
        @JvmStatic
        fun newInstance(issueId: String): KioskIssuePreviewFragment {
            val fragment = KioskIssuePreviewFragment()
            val args = Bundle()
            args.putString("ARG_ISSUE_ID", issueId)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var previewAdapter: PreviewAdapter
    /**
     * Built for each view in onViewCreated and bound to that view's issueInfoView. updateUi
     * attaches it to the list or detaches it, depending on the state.
     */
    private var scrollAnimator: PreviewScrollAnimator? = null
    /**
     * Last touch position used by onTouch. touchDistance sums the travel since ACTION_DOWN, and
     * touchSlop is the threshold below which a gesture counts as a tap.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var touchDistance = 0f
    private var touchSlop = 0f
    /**
     * Holds only the slide started by animateToBundle, so onViewDestroyed can cancel it. Its end
     * callback then sees isCancelled and skips tracking and content display.
     */
    private var containerAnimator: ViewPropertyAnimator? = null
    /**
     * Holds the viewState subscription. It is cleared in onStop rather than disposed, so onStart
     * can add a new subscription to the same container.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter outlives the view: it is made once per fragment and released in
        // onViewDestroyed. onViewCreated hands it to each new RecyclerView.
        previewAdapter = PreviewAdapter(context, issueContentManager, connectivityService)
        previewAdapter.setListener(this)
    }

    override fun injectDependencies(component: FragmentComponent) {
        // The issue id from newInstance scopes the preview component, so everything it injects
        // belongs to this single issue.
        val issueId = requireNotNull(requireArguments().getString("ARG_ISSUE_ID"))
        val builder = component.previewComponentBuilder()
        builder.issueId(issueId)
        builder.build().inject(this)
    }

    override fun onViewDestroyed() {
        super.onViewDestroyed()
        // The adapter is released and the touch listener removed before the view fields are
        // nulled. That way no adapter or touch callback reaches a field that is already null.
        previewAdapter.release()
        view?.setOnTouchListener(null)
        // Cancelling before the views are dropped makes the slide's end callback see isCancelled,
        // so it does not touch the container or the adapter.
        containerAnimator?.cancel()
        containerAnimator = null
        previewList = null
        scrollAnimator = null
        loadingIndicator = null
        issueInfoView?.release()
        issueInfoView = null
        issueInfoContainer = null
        headerContainer = null
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_kiosk_issue_preview, container, false)
    }

    override fun onStart() {
        super.onStart()
        // distinctUntilChanged drops a state equal to the previous one, so repeated equal
        // emissions do not restart animations. On error the failure is logged and the screen is
        // left through the back action.
        disposables += viewModel.viewState
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { throwable ->
                    logger.error(throwable) { "Error: ${throwable.message}" }
                    requireActivity().onBackPressed()
                },
                onNext = ::updateUi
            )
    }

    override fun onStop() {
        // Subscriptions are cleared here and made again in onStart, so no state reaches views that are
        // being released.
        disposables.clear()
        issueInfoView?.release()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root view gets the tap-to-close touch handler. onTouch returns false, so the event
        // still reaches the views beneath it.
        view.setOnTouchListener(this)

        loadingIndicator = view.findViewById<ProgressBar>(R.id.loading_indicator)

        val res = resources
        val isLandscape = res.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Landscape lists scroll horizontally and portrait lists vertically. PreviewScrollAnimator
        // reads the same orientation to choose between width and height.
        val orientation = (if (isLandscape) LinearLayoutManager.HORIZONTAL else LinearLayoutManager.VERTICAL)
        val previewList = view.findViewById<RecyclerView>(R.id.preview_list)
        // Stays hidden until an IssueSelected, PaidIssueSelected or page state makes it visible.
        // animateInfoOut checks this visibility to decide whether to animate.
        previewList.visibility = View.GONE
        previewList.layoutManager = LinearLayoutManager(previewList.context, orientation, false)
        previewList.setHasFixedSize(false)
        // New items slide in along the list's scroll axis, taking 500 ms each to appear.
        val itemAnimator = if (isLandscape) SlideInRightAnimator() else SlideInUpAnimator()
        itemAnimator.addDuration = 500L
        previewList.itemAnimator = itemAnimator
        // The list also reports touches, so drags that start on its items feed the same tap
        // distance count.
        previewList.setOnTouchListener(this)
        previewList.adapter = previewAdapter
        this.previewList = previewList
        val issueInfoView = view.findViewById<KioskIssueInfoView>(R.id.issueInfo)
        issueInfoView.isClickable = true
        scrollAnimator = PreviewScrollAnimator(issueInfoView)
        this.issueInfoView = issueInfoView
        val configuration = ViewConfiguration.get(view.context)
        // Scaled to the screen density. onTouch compares the summed travel against it to tell a
        // tap from a drag.
        touchSlop = configuration.scaledTouchSlop.toFloat()
        issueInfoContainer = view.findViewById(R.id.issue_info_container)
        headerContainer = view.findViewById(R.id.header_container)
        // In landscape the listener re-applies header visibility and an offset for the info view
        // on every layout. In portrait the info view is switched to portrait mode instead.
        if (isLandscape) {
            view.addOnLayoutChangeListener(
                LayoutChangeListener(
                    res,
                    headerContainer,
                    view,
                    issueInfoView
                )
            )
        } else {
            issueInfoView.setPortraitMode(true)
        }
    }

    override fun showNoConnectionDialog() {
        val fragmentManager = parentFragmentManager
        FragmentUtils.showDialog(
            fragmentManager,
            OfflineDialog.TAG
        ) { OfflineDialog.newInstance() }
    }

    override fun downloadIssue(issue: KioskIssue) {
        // Starts adding the issue and does not observe the result.
        issueContentManager.addIssue(issue).subscribe()
    }

    /**
     * Does nothing if the node has no target URL, if the adapter has no content bundle yet, or if
     * no content in the bundle's index matches the URL. Otherwise it opens that content at its
     * page index and tracks the opening.
     */
    override fun openNavigationNode(issue: KioskIssue, navigationNode: NavigationNode) {
        val targetUrl = navigationNode.targetUrl
        targetUrl?.let {
            val contentBundle = previewAdapter.contentBundle
            contentBundle?.let {
                val content = it.index.findContentByTargetUrl(targetUrl)
                if (content != null) {
                    val bundle = KioskUtils.createContentExtrasBundle(issue, content.pageIndex)
                    kioskContext.openContent(issue.id, bundle, TransitionType.FADE)
                    // PaidIssue is checked first and tracked through its wrapped issue; a plain
                    // Issue is tracked directly. Any other KioskIssue type opens content without
                    // tracking.
                    if (issue is PaidIssue) {
                        trackingService.trackEvent(PreviewContentOpenedEvent(issue.issue))
                    } else if (issue is Issue) {
                        trackingService.trackEvent(PreviewContentOpenedEvent(issue))
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        // The adapter listener is cleared before the back action, so later adapter callbacks no
        // longer reach this fragment.
        previewAdapter.setListener(null)
        requireActivity().onBackPressed()
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = event.action
        val x = event.x
        val y = event.y
        // DOWN resets the count and anchors the position. MOVE adds the Manhattan step since the
        // last position and re-anchors. UP adds the final step. For example, with a slop of 8, a
        // down at (100,100) and an up at (103,102) sum to 5, which closes the preview.
        if (action == MotionEvent.ACTION_DOWN) {
            touchDistance = 0f
            touchDownX = x
            touchDownY = y
        } else if (action == MotionEvent.ACTION_UP) {
            touchDistance += abs(touchDownX - x) + abs(touchDownY - y)
            // a tap outside the preview content closes the preview
            if (touchDistance < touchSlop) {
                previewAdapter.setListener(null)
                requireActivity().onBackPressed()
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Re-anchoring after each step makes the sum the path length rather than the
            // straight-line offset. A drag that returns to its start still counts as movement.
            touchDistance += abs(touchDownX - x) + abs(touchDownY - y)
            touchDownX = x
            touchDownY = y
        }
        return false
    }

    private fun updateUi(previewState: KioskIssuePreviewViewModel.PreviewState) {
        logger.debug { "updateUi -> $previewState" }
        // These views are set in onViewCreated and the subscription only runs between onStart and onStop,
        // so they are expected to be present here. headerContainer stays nullable because its
        // layout id may be missing.
        val issueInfoView = requireNotNull(issueInfoView)
        val previewList = requireNotNull(previewList)
        val scrollAnimator = requireNotNull(scrollAnimator)
        val issueInfoContainer = requireNotNull(issueInfoContainer)
        val headerContainer = headerContainer

        val orientation = resources.configuration.orientation
        // Any state means loading is over, so the indicator is hidden before the branch is chosen.
        loadingIndicator?.visibility = View.GONE

        when (previewState) {
            is KioskIssuePreviewViewModel.PreviewState.Hidden -> {
                issueInfoView.bind(
                    previewState.issue,
                    this,
                    IssueInfoView.DisplayMode.PREVIEW
                )
                previewAdapter.clear()
                scrollAnimator.detach(previewList)
                animateInfoOut(orientation)
            }

            is KioskIssuePreviewViewModel.PreviewState.PaidIssueSelected -> {
                // Selected states only fill the list and start scroll tracking. The panel slide
                // happens only in the page states.
                val paidIssue = previewState.issue
                issueInfoView.bind(paidIssue, this, IssueInfoView.DisplayMode.PREVIEW)
                previewAdapter.setIssue(paidIssue)
                scrollAnimator.attach(previewList)
                previewList.visibility = View.VISIBLE
            }

            is KioskIssuePreviewViewModel.PreviewState.IssueSelected -> {
                val issue = previewState.issue
                issueInfoView.bind(issue, this, IssueInfoView.DisplayMode.PREVIEW)
                previewAdapter.setIssue(issue)
                scrollAnimator.attach(previewList)
                previewList.visibility = View.VISIBLE
            }

            is KioskIssuePreviewViewModel.PreviewState.PaidIssueWithPage -> {
                val paidIssue = previewState.issue
                val contentBundle = previewState.contentBundle
                val navigation = previewState.navigation
                // The paid page state binds the wrapped issue to the info view, but hands the
                // PaidIssue itself to animateToBundle so tracking can tell the two kinds apart.
                issueInfoView.bind(paidIssue.issue, this, IssueInfoView.DisplayMode.PREVIEW)
                // Content is revealed only when both the bundle and the navigation are present. If
                // either is missing, the panel moves back to the centre as in Hidden.
                if (contentBundle != null && navigation != null) {
                    scrollAnimator.attach(previewList)
                    previewList.visibility = View.VISIBLE
                    // Gravity is cleared so the container lays out at its parent's start.
                    // animateToBundle then slides it there from where it currently sits.
                    ViewUtils.setLayoutGravity(issueInfoContainer.layoutParams, Gravity.NO_GRAVITY)
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE && headerContainer != null) {
                        headerContainer.visibility = View.VISIBLE
                    }
                    animateToBundle(contentBundle, navigation, paidIssue, previewState.contentInfo)
                } else {
                    animateInfoOut(orientation)
                    scrollAnimator.detach(previewList)
                }
            }

            is KioskIssuePreviewViewModel.PreviewState.IssueWithPage -> {
                val issue = previewState.issue
                val contentBundle = previewState.contentBundle
                val navigation = previewState.navigation
                issueInfoView.bind(issue, this, IssueInfoView.DisplayMode.PREVIEW)
                if (contentBundle != null && navigation != null) {
                    scrollAnimator.attach(previewList)
                    previewList.visibility = View.VISIBLE
                    ViewUtils.setLayoutGravity(issueInfoContainer.layoutParams, Gravity.NO_GRAVITY)
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE && headerContainer != null) {
                        headerContainer.visibility = View.VISIBLE
                    }
                    animateToBundle(contentBundle, navigation, issue, previewState.contentInfo)
                } else {
                    animateInfoOut(orientation)
                    scrollAnimator.detach(previewList)
                }
            }

            is KioskIssuePreviewViewModel.PreviewState.Close -> {
                // Close leaves the screen the same way as a tap outside the content.
                closePreview()
            }
        }
    }

    /**
     * Does nothing without the container or the list. A visible list gets a 300 ms slide before
     * the layout switch; a gone list gets the centred layout at once.
     */
    private fun animateInfoOut(orientation: Int) {
        val issueInfoContainer = issueInfoContainer
        val previewList = previewList
        if (issueInfoContainer != null && previewList != null) {
            if (previewList.visibility != View.GONE) {
                val headerContainer = headerContainer
                val issueInfoView = issueInfoView
                if (headerContainer != null && issueInfoView != null) {
                    // The offset points from the start edge to the centre of the remaining space.
                    // For example, a parent 1200 wide, a container 400 wide and a left padding of
                    // 0 give a shift of 400.
                    val animator: ViewPropertyAnimator = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        val parent = issueInfoContainer.parent as View
                        val paddingLeft = parent.paddingLeft
                        val x = (parent.width - issueInfoContainer.width - paddingLeft) / 2
                        issueInfoContainer.animate().translationX(x.toFloat())
                    } else {
                        val parent = issueInfoContainer.parent as View
                        val paddingTop = parent.paddingTop
                        val y = (parent.height - issueInfoContainer.height - paddingTop) / 2
                        issueInfoContainer.animate().translationY(y.toFloat())
                    }
                    // At the end the list is hidden, the container is re-centred by gravity and
                    // the translation is zeroed. From then on the layout itself holds the
                    // container at the centre. This animator is not stored in containerAnimator.
                    animator.setListener(
                        object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                // The end callback can fire after the fragment has lost its views,
                                // so the layout changes run only while isAdded holds.
                                if (isAdded) {
                                    previewList.visibility = View.GONE
                                    ViewUtils.setLayoutGravity(
                                        issueInfoContainer.layoutParams,
                                        Gravity.CENTER
                                    )
                                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        headerContainer.visibility = View.VISIBLE
                                    }
                                    issueInfoView.requestLayout()
                                    issueInfoContainer.translationX = 0f
                                    issueInfoContainer.translationY = 0f
                                }
                            }
                        }
                    ).setDuration(300L).start()
                }
            } else {
                // Without a visible list there is nothing to animate, so the centred layout is
                // applied directly.
                previewList.visibility = View.GONE
                ViewUtils.setLayoutGravity(
                    issueInfoContainer.layoutParams,
                    Gravity.CENTER
                )
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    headerContainer?.visibility = View.VISIBLE
                }
                issueInfoView?.requestLayout()
            }
        }
    }

    private fun animateToBundle(
        contentBundle: ContentBundle,
        navigation: Navigation,
        issue: KioskIssue,
        contentInfo: ContentInfo
    ) {
        // The negative offset moves the container from its laid-out position to the parent's
        // padding edge. For example, left 300 with padding 20 gives a translationX of -280.
        val issueInfoContainer = issueInfoContainer ?: return
        val animator = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val parent = issueInfoContainer.parent as View
            val left = -(issueInfoContainer.left - parent.paddingLeft)
            issueInfoContainer.animate().translationX(left.toFloat())
        } else {
            val parent = issueInfoContainer.parent as View
            val top = -(issueInfoContainer.top - parent.paddingTop)
            issueInfoContainer.animate().translationY(top.toFloat())
        }
        animator
            .setListener(
                object : CancelAwareAnimatorListener() {
                    // Only an uncancelled slide on an added fragment tracks the shown event and
                    // passes the content to the adapter. The translation is then zeroed, so the
                    // container's own layout position takes over.
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // A cancelled slide, for example when onViewDestroyed cancels
                        // containerAnimator, must not track an event or show content.
                        if (isAdded && !isCancelled) {
                            // PaidIssue is tracked through its wrapped issue and a plain Issue
                            // directly. Other KioskIssue types still get their content shown.
                            when (issue) {
                                is PaidIssue -> {
                                    trackingService.trackEvent(PaidIssuePreviewShownEvent(issue.issue))
                                }

                                is Issue -> {
                                    trackingService.trackEvent(IssuePreviewShownEvent(issue))
                                }
                            }
                            previewAdapter.showContent(issue, navigation, contentBundle, contentInfo)
                            issueInfoContainer.translationX = 0f
                            issueInfoContainer.translationY = 0f
                        }
                    }
                }
            )
            .setDuration(300L)
        animator.start()
        // The animator is kept so onViewDestroyed can cancel it before the views are dropped.
        containerAnimator = animator
    }

    /**
     * Public so other code can close the preview. It clears the adapter listener before going
     * back, like the tap and click paths.
     */
    fun closePreview() {
        previewAdapter.setListener(null)
        requireActivity().onBackPressed()
    }

    /**
     * All fields are nullable and checked on each call. In landscape the header is shown and the
     * info view is shifted right by a quarter of the root width minus its left padding. For
     * example, a width of 1200 and a padding of 40 give 260.
     */
    private class LayoutChangeListener(private val resources: Resources?, private val headerContainer: View?, private val view: View?, private val issueInfoView: KioskIssueInfoView?) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            if (resources != null) {
                val orientation = resources.configuration.orientation
                if (headerContainer != null) {
                    headerContainer.visibility = if (orientation == Configuration.ORIENTATION_LANDSCAPE) View.VISIBLE else View.GONE
                }
                if (view != null && issueInfoView != null && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    val x = (view.width / 4) - view.paddingLeft
                    issueInfoView.translationX = x.toFloat()
                }
            }
        }
    }

    /**
     * Drives the collapse animation of the issue info view from the scroll position of the preview list.
     */
    private class PreviewScrollAnimator(private val kioskIssueInfoView: KioskIssueInfoView) :
        RecyclerView.OnScrollListener(),
        View.OnLayoutChangeListener {

        /**
         * A linear interpolator makes each animator's fraction grow in step with the play time set
         * by updateAnimation.
         */
        companion object {
            private val INTERPOLATOR = LinearInterpolator()
        }

        private var recyclerView: RecyclerView? = null
        /**
         * These lookups run at construction. Because the fields are non-null, a missing id throws
         * right away instead of failing later.
         */
        private val containerButtons: View = kioskIssueInfoView.findViewById(R.id.container_buttons)
        private val issueTitleTextView: View = kioskIssueInfoView.findViewById(R.id.title)
        private val issueDescriptionTextView: View = kioskIssueInfoView.findViewById(R.id.description)
        private val containerRatio: View = kioskIssueInfoView.findViewById(R.id.container)
        private val issueThumbnailContainer: View = kioskIssueInfoView.findViewById(R.id.scaled)
        /**
         * The animators are never started. updateAnimation sets their currentPlayTime, so each one
         * acts as a position set by the list's scroll offset.
         */
        private val animators: MutableList<ValueAnimator> = ArrayList(10)

        private fun addAnimator(animator: ValueAnimator) {
            // The 1000 ms duration matches the 0 to 1000 play time range that updateAnimation
            // computes.
            animator.duration = 1000L
            animator.interpolator = INTERPOLATOR
            animators.add(animator)
        }

        /**
         * The size and start follow the scroll axis: height and top in portrait, width and left
         * otherwise.
         */
        private fun getInfoSize(): Int {
            return if (kioskIssueInfoView.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                kioskIssueInfoView.measuredHeight
            } else {
                kioskIssueInfoView.measuredWidth
            }
        }

        private fun getInfoStart(): Int {
            return if (kioskIssueInfoView.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                kioskIssueInfoView.top
            } else {
                kioskIssueInfoView.left
            }
        }

        /**
         * Reads measured sizes and positions, so it runs only after a layout pass, from
         * onLayoutChange. Each animator runs from the expanded value to the collapsed one.
         */
        private fun createAnimators(v: View) {
            if (v.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                val height = kioskIssueInfoView.measuredHeight.toFloat()
                val halfHeight = height / 2f
                val buttonsHeight = containerButtons.measuredHeight
                val paddingTop = containerRatio.paddingTop
                val buttonsTop = containerButtons.top + paddingTop
                // Buttons and title are moved so their centres meet at three quarters of the view
                // height. For example, a height of 400, a buttons height of 60 and a buttonsTop of
                // 200 give a shift of 300 - 30 - 200 = 70.
                val centerY = height * 0.75f
                val buttonCenterTranslateY = centerY - buttonsHeight / 2f - buttonsTop
                val titleTop = issueTitleTextView.top
                val titleCenterTranslateY = centerY - issueTitleTextView.measuredHeight / 2f - (titleTop + paddingTop)
                addAnimator(ObjectAnimator.ofFloat(kioskIssueInfoView, View.TRANSLATION_Y, 0f, -halfHeight))
                addAnimator(ObjectAnimator.ofFloat(kioskIssueInfoView, View.TRANSLATION_Y, 0f, -halfHeight))
                addAnimator(ObjectAnimator.ofFloat(kioskIssueInfoView, View.TRANSLATION_Y, 0f, -halfHeight))
                addAnimator(ObjectAnimator.ofFloat(containerButtons, View.TRANSLATION_Y, 0f, buttonCenterTranslateY))
                addAnimator(ObjectAnimator.ofFloat(issueThumbnailContainer, View.TRANSLATION_Y, 0f, halfHeight))
                addAnimator(ObjectAnimator.ofFloat(issueThumbnailContainer, View.SCALE_X, 1f, 0f))
                addAnimator(ObjectAnimator.ofFloat(issueThumbnailContainer, View.SCALE_Y, 1f, 0f))
                addAnimator(ObjectAnimator.ofFloat(issueThumbnailContainer, View.ALPHA, 1f, 0f))
                addAnimator(ObjectAnimator.ofFloat(issueTitleTextView, View.TRANSLATION_Y, 0f, titleCenterTranslateY))
                // The title and description are shifted left by their own left offset, which
                // brings them to the view's left edge as the view collapses.
                addAnimator(ObjectAnimator.ofFloat(issueTitleTextView, View.TRANSLATION_X, 0f, -issueTitleTextView.left.toFloat()))
                addAnimator(ObjectAnimator.ofFloat(issueDescriptionTextView, View.TRANSLATION_Y, 0f, halfHeight))
                addAnimator(ObjectAnimator.ofFloat(issueDescriptionTextView, View.TRANSLATION_X, 0f, -issueDescriptionTextView.left.toFloat()))
                addAnimator(ObjectAnimator.ofFloat(issueDescriptionTextView, View.ALPHA, 1f, 0f))
                // A zero pivot makes the thumbnail shrink toward its top-left corner instead of
                // its centre.
                issueThumbnailContainer.pivotX = 0f
                issueThumbnailContainer.pivotY = 0f
            } else {
                // In landscape the collapse slides the whole view left by half its width and fades
                // out the thumbnail and the description.
                val halfWidth = kioskIssueInfoView.measuredWidth / 2f
                addAnimator(ObjectAnimator.ofFloat(kioskIssueInfoView, View.TRANSLATION_X, 0f, -halfWidth))
                addAnimator(ObjectAnimator.ofFloat(issueThumbnailContainer, View.ALPHA, 1f, 0f))
                addAnimator(ObjectAnimator.ofFloat(issueDescriptionTextView, View.ALPHA, 1f, 0f))
                addAnimator(ObjectAnimator.ofFloat(issueThumbnailContainer, View.TRANSLATION_X, 0f, halfWidth))
            }
        }

        /**
         * Maps scroll to play time. end - start is clamped to between halfSize and size. For
         * example, with size 800, halfSize 400 and a first child bottom of 600, the play time is
         * (800 - 600) / 400 * 1000 = 500, which is halfway. When the first item has scrolled away,
         * the play time is 1000 and the view is fully collapsed.
         */
        private fun updateAnimation(recyclerView: RecyclerView) {
            val orientation = recyclerView.context.resources.configuration.orientation
            val layoutManager = recyclerView.layoutManager
            if (layoutManager is LinearLayoutManager) {
                val firstVisible = layoutManager.findFirstVisibleItemPosition()
                val size = getInfoSize()
                val halfSize = size / 2
                val start = getInfoStart()
                // Only the first item's trailing edge tracks the collapse. Once item 0 is no
                // longer the first visible item, the view stays fully collapsed.
                val end = if (firstVisible == 0) {
                    val firstChild = recyclerView.getChildAt(0) ?: throw AssertionError("Should never happen")
                    max(
                        halfSize,
                        min(size, if (orientation == Configuration.ORIENTATION_PORTRAIT) firstChild.bottom else firstChild.right)
                    ) + start
                } else {
                    start + halfSize
                }
                val halfSizeF = halfSize.toFloat()
                val playTime = ((size - (end - start)) / halfSizeF * 1000L).toLong()
                for (animator in animators) {
                    animator.currentPlayTime = playTime
                }
                // In landscape, items that pass under the collapsed info view are faded. Items
                // before the first fully visible one are hidden, and items after it are shown.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    val firstComplete = layoutManager.findFirstCompletelyVisibleItemPosition()
                    val lastPosition = layoutManager.findLastVisibleItemPosition() + 1
                    for (position in firstVisible until lastPosition) {
                        // Item 0 is never faded here, and no fading happens while no item is fully
                        // visible, which the layout manager reports as -1.
                        if (position > 0 && firstComplete >= 0) {
                            val itemView = layoutManager.findViewByPosition(position)
                            if (itemView != null) {
                                val containerView = itemView.findViewById<View>(R.id.container)
                                if (containerView != null) {
                                    if (position < firstComplete) {
                                        containerView.alpha = 0f
                                    } else if (position > firstComplete) {
                                        containerView.alpha = 1f
                                    }
                                }
                            }
                        }
                    }
                    if (firstComplete > 0 || firstVisible > 0) {
                        val itemView = layoutManager.findViewByPosition(firstComplete)
                        if (itemView != null) {
                            val itemStart = itemView.left + 1
                            val infoEnd = kioskIssueInfoView.right + kioskIssueInfoView.translationX
                            val containerView: View = itemView.findViewById(R.id.container)
                            val itemStartF = itemStart.toFloat()
                            // fade in the item that is partly covered by the issue info view
                            if (itemStartF < infoEnd) {
                                // The alpha falls with the overlap measured in half info sizes.
                                // For example, infoEnd 500, itemStart 300 and halfSize 400 give an
                                // alpha of 0.5.
                                containerView.alpha = 1f - (infoEnd - itemStartF) / halfSizeF
                            }
                        }
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            updateAnimation(recyclerView)
        }

        fun attach(recyclerView: RecyclerView) {
            // The mapping reads first and last positions from a LinearLayoutManager, so any other
            // layout manager is rejected with IllegalArgumentException.
            require(recyclerView.layoutManager is LinearLayoutManager) { "Unsupported layout manager" }
            recyclerView.addOnScrollListener(this)
            this.recyclerView = recyclerView
            // The layout listener makes the animators get built once the info view has been
            // measured. updateAnimation does nothing useful until then, because the list of
            // animators is empty.
            kioskIssueInfoView.addOnLayoutChangeListener(this)
        }

        /**
         * Undoes attach. Once the recycler reference is null, a pending layout callback builds the
         * animators but does not update them.
         */
        fun detach(recyclerView: RecyclerView) {
            recyclerView.removeOnScrollListener(this)
            kioskIssueInfoView.removeOnLayoutChangeListener(this)
            this.recyclerView = null
        }

        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // The listener removes itself, so the animators are built from the first layout after
            // attach only. It then syncs them to the list's current scroll position.
            v.removeOnLayoutChangeListener(this)
            createAnimators(v)
            recyclerView?.let { updateAnimation(it) }
        }
    }

    /**
     * Returns null, so this fragment supplies no screen configuration.
     */
    override fun getScreenConfig(): ScreenConfig? {
        return null
    }
}

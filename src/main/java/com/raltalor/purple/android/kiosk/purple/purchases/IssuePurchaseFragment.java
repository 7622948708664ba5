/*
 * Shows the purchase screen for one issue. The arguments supply an issue id and a flag, and the
 * view holds a scroll view with an info header, a footer and a child detail fragment. The issue is
 * loaded through kioskManager and bound to the header on the main thread. While the screen is
 * started, subscription-status events on the event bus reload the issue, failed purchases show a
 * toast, and a view event is tracked when a tracking service exists. A nested helper drives the
 * header's collapse animations from the scroll offset, and the view references, the load
 * subscription and the helper's layout listener are released when the view is destroyed.
 */
package com.raltalor.purple.android.kiosk.purple.purchases;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.raltalor.purple.android.app.ScreenConfig;
import com.raltalor.purple.android.app.purple.LayoutIds;
import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.ViewIds;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.kiosk.purple.AboStatusEvent;
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.kiosk.purple.FragmentComponent;
import com.raltalor.purple.android.kiosk.purple.IssueDetailFragment;
import com.raltalor.purple.android.kiosk.purple.IssueInfoView;
import com.raltalor.purple.android.kiosk.purple.KioskBaseFragment;
import com.raltalor.purple.android.kiosk.purple.KioskIssueInfoView;
import com.raltalor.purple.android.kiosk.purple.analytics.events.issue.IssueEvent;
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.util.ScreenUtils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Fragment} that offers to purchase a single issue.
 * <p/>
 * The issue id given as argument is used to display a {@link IssueDetailFragment} in {@link ViewIds#detailContainer}
 * and a {@link KioskIssueInfoView} in {@link ViewIds#issueInfo}.
 */
public class IssuePurchaseFragment extends KioskBaseFragment {

    private static final Logger LOG = LoggerFactory.getLogger(IssuePurchaseFragment.class);

    /**
     * Read from the arguments in onCreate, so it is null until then; it is used both to load the
     * issue and to create the child detail fragment.
     */
    private String issueId = null;
    /**
     * When true, the header is bound in PURCHASE_SUBSCRIPTION mode instead of PURCHASE.
     */
    private boolean hidePurchaseButton;

    protected KioskIssueInfoView issueInfoView;
    private NestedScrollView scrollView;
    private View footerView;

    /**
     * A single final instance, so the object registered on the bus in onStart is the same one
     * unregistered in onStop.
     */
    private final AboStatusSubscriber aboStatusSubscriber = new AboStatusSubscriber(this);

    /**
     * Holds the issue-info load subscriptions; cleared in onViewDestroyed so that a late result is
     * not bound to a view that has been released.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Inject
    KioskManagerImpl kioskManager;

    @Inject
    KioskContext kioskContext;

    @Inject
    KioskPurchasesManager purchasesManager;

    /**
     * The issue list, stopped behind this screen, does not hear a failed purchase: this screen
     * shows the list's message while it is started.
     */
    private final KioskPurchasesManager.Listener failureListener = new KioskPurchasesManager.Listener() {
        @Override
        public void onPurchaseFailed(final String productId, final FailureReason reason) {
            // Product id and reason are ignored, so every failure reported while the listener is
            // registered shows the same message.
            Toast.makeText(getActivity(), StringResources.purchase_failed_message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Created in onViewCreated for each new view hierarchy, and released and nulled in
     * onViewDestroyed.
     */
    private HeaderScrollAnimator headerAnimator;

    /**
     * Create an {@link IssuePurchaseFragment} for a given {@link Issue}
     */
    public static IssuePurchaseFragment newInstanceForIssue(Issue issue) {
        // Delegates with hidePurchaseButton set to false, so the header uses PURCHASE mode.
        return newInstance(issue.getId(), false);
    }

    public static IssuePurchaseFragment newInstance(String issueId, boolean hidePurchaseButton) {
        final Bundle arguments = new Bundle();
        // These argument keys must match the ones onCreate reads back.
        arguments.putString("issue_id", issueId);
        arguments.putBoolean("hidePurchaseButton", hidePurchaseButton);
        final IssuePurchaseFragment fragment = new IssuePurchaseFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public IssuePurchaseFragment() {
        super(true);
    }

    @Override
    protected void onViewDestroyed() {
        super.onViewDestroyed();
        // clear() disposes pending loads but leaves the container usable for the next view, unlike
        // dispose().
        disposables.clear();

        scrollView = null;
        if (null != issueInfoView) {
            issueInfoView.release();
            issueInfoView = null;
        }
        footerView = null;
        if (null != headerAnimator) {
            // Removes the global-layout listener from the activity's content view, which is not
            // part of this fragment's view and would otherwise keep calling into released views.
            headerAnimator.release();
            headerAnimator = null;
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.issuePurchaseFragment, container, false);
    }

    @Override
    protected void injectDependencies(FragmentComponent fragmentComponent) {
        fragmentComponent.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // requireArguments throws if no arguments were set, so instances must come from the
        // factory methods.
        final Bundle bundle = requireArguments();

        issueId = bundle.getString("issue_id");
        hidePurchaseButton = bundle.getBoolean("hidePurchaseButton");
    }

    @Override
    public ScreenConfig getScreenConfig() {
        return new ScreenConfig(true,
                false,
                false,
                null,
                true,
                false,
                true,
                false);
    }

    @Override
    public void onStart() {
        super.onStart();
        LOG.debug("onStart");

        eventBus.register(aboStatusSubscriber);
        // Both registrations are paired with removals in onStop, so events only reach a started
        // screen.
        purchasesManager.addListener(failureListener);

        final KioskTrackingService tracker = kioskContext.getTrackingService();
        if (null != tracker) {
            // The tracking subscription is not added to disposables; errors are only logged, and
            // the tracking service is checked for null first.
            kioskManager.getIssue(issueId).subscribe(
                    issue -> tracker.trackEvent(new IssueEvent(issue)),
                    this::logTrackingError
            );
        }
    }

    @Override
    public void onStop() {
        // Undone before super.onStop, mirroring onStart, which registers after super.onStart.
        eventBus.unregister(aboStatusSubscriber);
        purchasesManager.removeListener(failureListener);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = view.findViewById(ViewIds.scrollView);
        issueInfoView = view.findViewById(ViewIds.issueInfo);
        // Registers the info view as a lifecycle observer so it receives this fragment's lifecycle
        // callbacks.
        getLifecycle().addObserver(issueInfoView);

        footerView = view.findViewById(ViewIds.footer);

        // The animator registers itself as scroll and global-layout listener in its constructor,
        // so the three views must already be looked up here.
        headerAnimator = new HeaderScrollAnimator(getActivity(), issueInfoView, footerView, scrollView);

        final FragmentManager fragmentManager = getChildFragmentManager();
        // After recreation the child fragment manager restores the detail fragment, so a new one
        // is added only when the container is still empty.
        if (null == fragmentManager.findFragmentById(ViewIds.detailContainer)) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            final Fragment fragment = IssueDetailFragment.newInstanceForIssue(issueId);
            transaction.add(ViewIds.detailContainer, fragment);
            transaction.commit();
        }

        loadIssueInfo();
    }

    private void loadIssueInfo() {
        // The result is observed on the main thread because showIssueInfo binds views; every call
        // adds another subscription to disposables.
        disposables.add(
                kioskManager.getIssue(issueId).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                issue -> showIssueInfo(issue),
                                throwable -> logUpdateError(throwable)
                        )
        );
    }

    private void showIssueInfo(Issue issue) {
        // Chooses the display mode from the flag passed to newInstance.
        if (hidePurchaseButton) {
            issueInfoView.bind(issue, this, IssueInfoView.DisplayMode.PURCHASE_SUBSCRIPTION);
        } else {
            issueInfoView.bind(issue, this, IssueInfoView.DisplayMode.PURCHASE);
        }
    }

    private void logUpdateError(Throwable throwable) throws Exception {
        LOG.warn("Could not update issue: {}", issueId, throwable);
    }

    private void logTrackingError(Throwable throwable) throws Exception {
        // The throwable is not passed to the logger, so only the issue id appears in this warning.
        LOG.warn("Could not track purchase view: {}", issueId);
    }

    /**
     * Reached through AboStatusSubscriber while started; it reloads the issue and rebinds the
     * header with fresh data.
     */
    protected void onAboStatusChanged(final AboStatusEvent event) {
        LOG.debug("onPrintAboStatusChanged");
        loadIssueInfo();
    }

    private static final class AboStatusSubscriber {
        private final IssuePurchaseFragment owner;

        AboStatusSubscriber(final IssuePurchaseFragment owner) {
            this.owner = owner;
        }

        @Subscribe
        public void onPrintAboStatusChanged(final AboStatusEvent event) {
            owner.onAboStatusChanged(event);
        }
    }

    /**
     * Each animator gets a 1000 ms duration and a linear interpolator and is never started.
     * Seeking them all to progress × 1000 ms sets every property to the same fraction, so the
     * header state follows the scroll position alone.
     */
    private static class HeaderScrollAnimator implements NestedScrollView.OnScrollChangeListener, ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Keeps each animator's fraction equal to elapsed play time divided by duration, so
         * seeking is proportional.
         */
        public final static LinearInterpolator INTERPOLATOR = new LinearInterpolator();

        private final FragmentActivity activity;
        private final KioskIssueInfoView infoView;
        private final NestedScrollView scrollView;
        private final View footer;

        private final List<ValueAnimator> animators;
        private final View contentView;
        private final Rect visibleFrame;

        HeaderScrollAnimator(FragmentActivity activity, KioskIssueInfoView infoView, View footer, NestedScrollView scrollView) {
            this.activity = activity;

            this.infoView = infoView;
            this.footer = footer;
            this.scrollView = scrollView;
            this.scrollView.setOnScrollChangeListener(this);

            animators = new ArrayList<>();

            visibleFrame = new Rect();
            // The window's content root, used to measure the visible display frame for keyboard
            // detection.
            contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        private void addAnimator(ValueAnimator animator) {
            // 1000 ms matches the scale in updateProgress, where progress 0..1 is multiplied by
            // 1000.
            animator.setDuration(1000);
            animator.setInterpolator(INTERPOLATOR);
            animators.add(animator);
        }

        private void seekAnimators(long time) {
            for (final ValueAnimator animator : animators) {
                animator.setCurrentPlayTime(time);
            }
        }

        private void setupAnimations() {
            final View titleView = infoView.findViewById(ViewIds.title);
            final View subtitleView = infoView.findViewById(ViewIds.subtitle);
            final View scaledView = infoView.findViewById(ViewIds.scaled);
            final View buttonView = infoView.findViewById(ViewIds.button);

            final View containerView = infoView.findViewById(ViewIds.container);

            final int infoWidth = infoView.getMeasuredWidth();
            // Half the header's height: how far the header slides up, and the scroll distance over
            // which progress runs from 0 to 1.
            final float goalY = infoView.getMeasuredHeight() / 2.0f;

            addAnimator(ObjectAnimator.ofFloat(infoView, View.TRANSLATION_Y, 0f, -goalY));

            final int infoTopPadding = infoView.getPaddingTop();
            final int infoStartPadding = containerView.getPaddingLeft();

            final int titleTop = titleView.getTop();
            final int titleHeight = titleView.getMeasuredHeight();

            final int buttonWidth = buttonView.getMeasuredWidth();

            // Kotlin's coerceAtLeast keeps the title at least as wide as the button; e.g. width
            // 1000, top padding 20, button 200, start padding 40 gives 1000 − 60 − 200 − 40 = 700.
            final int targetWidth = kotlin.ranges.RangesKt.coerceAtLeast(infoWidth - infoTopPadding * 3 - buttonWidth - infoStartPadding, buttonWidth);

            addAnimator(ObjectAnimator.ofInt(titleView, new WidthProperty(), buttonWidth, targetWidth));

            // After the header moves up by goalY, this puts the title centred in the still-visible
            // lower half and then raised by the top padding. E.g. header 300 (goalY 150), titleTop
            // 100, height 40, padding 20 gives 85, so the title top lands at 185, which is 35
            // below the strip's top (75 − 20 − 20).
            addAnimator(ObjectAnimator.ofFloat(titleView, View.TRANSLATION_Y, 0f,
                    -titleTop + goalY + (goalY / 2.0f - titleHeight / 2.0f) - infoTopPadding));

            // Slides the title left until it starts at the container's left padding.
            addAnimator(ObjectAnimator.ofFloat(titleView, View.TRANSLATION_X, 0f, -titleView.getLeft() + infoStartPadding));


            addAnimator(ObjectAnimator.ofFloat(subtitleView, View.ALPHA, 1f, 0f));
            // Moving down by goalY cancels the header's upward slide, so the subtitle fades out in
            // place.
            addAnimator(ObjectAnimator.ofFloat(subtitleView, View.TRANSLATION_Y, 0f, goalY));

            addAnimator(ObjectAnimator.ofFloat(subtitleView, View.TRANSLATION_X, 0f, -subtitleView.getLeft() + infoStartPadding));

            final int buttonHeight = buttonView.getMeasuredHeight();

            // Same formula as the title, so the button ends vertically centred on the same line.
            final float buttonYTranslation = -buttonView.getTop() + goalY + (goalY / 2.0f - buttonHeight / 2.0f) - infoTopPadding;
            addAnimator(ObjectAnimator.ofFloat(buttonView, View.TRANSLATION_Y, 0f, buttonYTranslation));

            addAnimator(ObjectAnimator.ofFloat(scaledView, View.ALPHA, 1f, 0f));
            addAnimator(ObjectAnimator.ofFloat(scaledView, View.SCALE_X, 1f, 0.5f));
            addAnimator(ObjectAnimator.ofFloat(scaledView, View.SCALE_Y, 1f, 0.5f));

            // A pivot at the bottom-left corner makes the view shrink toward that corner while it
            // fades.
            scaledView.setPivotX(0);
            scaledView.setPivotY(scaledView.getMeasuredHeight());
        }

        private void updateFromScroll() {
            updateProgress(scrollView.getScrollX(), scrollView.getScrollY());
        }

        private void updateProgress(int x, int y) {
            // Content height minus viewport height. The check below requires more than half the
            // header's height; otherwise animations stay at time 0 and the header never collapses
            // partway.
            final int scrollableDistance = scrollView.computeVerticalScrollRange() - scrollView.getHeight();
            // only act if we can scroll enough
            if ((scrollableDistance > (infoView.getHeight() / 2))) {
                // The divisor uses integer halving; e.g. a 300 px header gives 150, so scrollY 75
                // gives 0.5 (500 ms), and scrollY 200 is clamped to 1.
                final float progress = Math.min(1.0f, Math.max(0.0f, y / (float) (infoView.getMeasuredHeight() / 2)));
                seekAnimators((long) (progress * 1000));
            } else {
                // Seeking to 0 shows the header fully expanded.
                seekAnimators(0);
            }
        }

        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            updateProgress(scrollX, scrollY);
        }

        public void release() {
            // Only the layout listener is removed here; the scroll listener stays set on the
            // scroll view.
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        @Override
        public void onGlobalLayout() {
            contentView.getWindowVisibleDisplayFrame(visibleFrame);

            // Root height minus the visible frame's bottom; e.g. root 2000, visible bottom 1200
            // and navigation bar 100 give 800 − 100 = 700 > 0, so the keyboard counts as visible.
            final int heightDiff = contentView.getRootView().getHeight() - visibleFrame.bottom;
            final Point navigationBarSize = ScreenUtils.getNavigationBarSize(activity);

            boolean keyboardVisible = (heightDiff - navigationBarSize.y) > 0;
            if (keyboardVisible) {
                // Header and footer are hidden only when the scroll view is exactly as tall as the
                // header, that is, when the keyboard leaves room for nothing else.
                if (scrollView.getHeight() == infoView.getHeight()) {
                    infoView.setVisibility(View.GONE);
                    footer.setVisibility(View.GONE);
                }
            } else {
                infoView.setVisibility(View.VISIBLE);
                footer.setVisibility(View.VISIBLE);
            }

            // Runs on every layout pass so the targets use current measurements, then reapplies
            // the current scroll offset.
            setupAnimations();
            updateFromScroll();
        }
    }
}

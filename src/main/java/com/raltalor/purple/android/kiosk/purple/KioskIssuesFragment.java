/*
 * Shows the kiosk's issue grid: a RecyclerView of issues under a promo header, a filter spinner in
 * the options menu, and swipe-to-refresh. A view model, stored under a per-instance UUID from the
 * arguments, drives the screen through four LiveData streams (filters, issues, loading, promo)
 * that are observed in onViewCreated. User choices flow back through selectFilter and
 * selectPublication, and a pull gesture goes to issueSyncManager.refresh. Listeners are added in
 * onStart or onResume and removed in onStop or onPause, and view fields are nulled in
 * onViewDestroyed, so several helpers check for null. Navigation arguments and stored activity
 * results are consumed in onResume, and the shown filter is reported to the tracking service.
 */
package com.raltalor.purple.android.kiosk.purple;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raltalor.purple.android.app.ActionUrl;
import com.raltalor.purple.android.app.ActionUrlHandler;
import com.raltalor.purple.android.app.ActionUrlManager;
import com.raltalor.purple.android.app.BookmarkOpener;
import com.raltalor.purple.android.app.ScreenConfig;
import com.raltalor.purple.android.app.menu.AppMenuManager;
import com.raltalor.purple.android.app.purple.ColorResources;
import com.raltalor.purple.android.app.purple.DimenResources;
import com.raltalor.purple.android.app.purple.LayoutIds;
import com.raltalor.purple.android.app.purple.MenuResources;
import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.ViewIds;
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.commons.connectivity.ConnectivityListener;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.commons.connectivity.NetworkType;
import com.raltalor.purple.android.util.routing.ActionUrlPatterns;
import com.raltalor.purple.android.common.fragment.FragmentUtils;
import com.raltalor.purple.android.internal.persistence.PersistentDataService;
import com.raltalor.purple.android.issues.IssueContentManager;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PromoContent;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.navigation.NavigationAction;
import com.raltalor.purple.android.kiosk.purple.navigation.NavigationHost;
import com.raltalor.purple.android.kiosk.purple.promo.PromoFragment;
import com.raltalor.purple.android.kiosk.purple.tracking.events.actions.PublicationBrowseEvent;
import com.raltalor.purple.android.kiosk.purple.tracking.events.screens.OwnedIssuesEvent;
import com.raltalor.purple.android.kiosk.purple.tracking.events.screens.PublicationEvent;
import com.raltalor.purple.android.kiosk.purple.tracking.events.screens.SubscriptionsEvent;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main issue list fragment.
 */
public class KioskIssuesFragment extends KioskBaseFragment
        implements
            SwipeRefreshLayout.OnRefreshListener,
            AdapterView.OnItemSelectedListener,
            PromoFragment.PromoHost,
            ConnectivityListener,
            NavigationHost,
            ActionUrlHandler {

    static final Logger LOG = LoggerFactory.getLogger(KioskIssuesFragment.class);

    /**
     * Bundle key for the grid's layout manager state; it is written in onSaveViewState and read
     * back in onViewCreated.
     */
    private static final String RECYCLER_LAYOUT_MANAGER = "RECYCLER_LAYOUT_MANAGER";

    /**
     * Private receiver for failures on purchases/restores. In case of a failure, an error toast will be shown.
     */
    private final PurchaseFailureListener failureListener = new PurchaseFailureListener(this);

    /**
     * Disposables that are cleared when the view is destroyed.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Simple behavior to hide/show the header on up/down scrolling.
     */
    private KioskScrollListener scrollListener;

    /**
     * used to store the pending intent during onActivityResult and then process them in onResume
     */
    private Intent pendingIntent;

    /**
     * Animator for the header translation.
     */
    private ObjectAnimator translationAnimator;

    /**
     * Whether to show the owned issues filter.
     */
    private boolean hasOwnedIssues;

    /**
     * Whether to show the subscriptions filter.
     */
    private boolean hasSubscriptions;

    @Inject
    KioskManagerImpl issueSyncManager;

    @Inject
    IssueContentManager issueContentManager;

    @Inject
    KioskConfigurationManager appSettings;

    @Inject
    KioskContext navigator;

    @Inject
    KioskPurchasesManager purchasesManager;

    @Inject
    KioskFragmentFactory fragmentFactory;

    @Inject
    PersistentDataService persistentDataService;

    @Inject
    ActionUrlManager actionUrlManager;

    @Inject
    KioskTrackingService analyticsTracker;

    @Inject
    IssueOpener issueOpener;

    /**
     * The view fields below are assigned in onViewCreated and set back to null in onViewDestroyed,
     * while the adapters, spinner and view model are created in onCreate and outlive the view.
     */
    private KioskIssuesRecyclerView issuesRecyclerView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private View placeholderView;

    private View footerView;

    private IssueFilterAdapter filterAdapter;

    /**
     * Inflated without a parent in onCreate and attached to the menu as an action view, so it
     * keeps its items and selection when the view is rebuilt; it is cleared in onDestroy.
     */
    private Spinner filterSpinner;

    private View headerView;

    private IssueListAdapter issuesAdapter;

    private KioskIssuesViewModel viewModel;

    @Inject
    ConnectivityMonitor networkMonitor;

    /**
     * Filter of the latest issues state; it stays null until the first state arrives, and while it
     * is null dispatchNavigationEvent tracks nothing.
     */
    private IssueFilter currentSelection;

    public KioskIssuesFragment() {
        super(true);
    }

    /**
     * Creates a KioskIssuesFragment that will select no requested filter.
     * 
     * @return the new instance
     */
    public static KioskIssuesFragment newInstance() {
        return KioskIssuesFragment.newInstanceWithAction(null);
    }

    /**
     * The random UUID keys this instance's view model, so two instances on the back stack get
     * separate view models, while a recreated instance finds its own view model again because the
     * arguments are restored.
     */
    public static KioskIssuesFragment newInstanceWithAction(final NavigationAction action) {
        KioskIssuesFragment fragment = new KioskIssuesFragment();
        final Bundle bundle = new Bundle();
        if (action != null) {
            bundle.putParcelable("ARG_NAVIGATION_ACTION", action);
        }
        bundle.putString("ARG_INSTANCE_ID", UUID.randomUUID().toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as newInstanceWithAction but with a publication to preselect; handleNavigationArguments
     * consumes this argument once.
     */
    public static KioskIssuesFragment newInstanceForPublication(final String publicationId) {
        final KioskIssuesFragment fragment = new KioskIssuesFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("ARG_PUBLICATION_ID", publicationId);
        bundle.putString("ARG_INSTANCE_ID", UUID.randomUUID().toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_kiosk_issues, container, false);
    }

    @Override
    protected void injectDependencies(final FragmentComponent component) {
        component.inject(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 with result 11 or 12 is kept. A later match overwrites an
        // unprocessed one, and a null data intent makes onResume skip the handling.
        if (requestCode == 10
                && (resultCode == 11 || resultCode == 12)) {
            pendingIntent = data;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments containing ARG_INSTANCE_ID, so the fragment must be built through one
        // of the static factories.
        viewModel = new ViewModelProvider(this, viewModelFactory).get(getArguments().getString("ARG_INSTANCE_ID"), KioskIssuesViewModel.class);
        setHasOptionsMenu(true);
        // Read once, so changes to these settings take effect only when the fragment is created
        // again.
        hasOwnedIssues = appSettings.isOwnedIssuesEnabled();
        hasSubscriptions = appSettings.isSubscriptionsEnabled();
        scrollListener = new KioskScrollListener(this);

        final Context context = requireContext();
        filterAdapter = new IssueFilterAdapter(context);
        issuesAdapter = new IssueListAdapter(this, appSettings.getIssueSortOrder());

        // Inflated with a null parent because it lives in the options menu rather than in the
        // content layout.
        filterSpinner = (Spinner) getLayoutInflater().inflate(LayoutIds.issue_filter_spinner, null);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Stops the indicator and disables pulling until updateRefreshState or onNetworkChanged
     * enables it again.
     */
    public void onLoadingFinished() {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuResources.menu_kiosk_issues, menu);
        MenuItem item = menu.findItem(ViewIds.action_issue_filter);
        item.setActionView(filterSpinner);
    }

    @Override
    public void onDestroy() {
        if (filterSpinner != null) {
            // The listener is removed before the reference is dropped, so the spinner no longer
            // calls into this fragment.
            filterSpinner.setOnItemSelectedListener(null);
            filterSpinner = null;
        }
        super.onDestroy();
    }

    @Override
    public ScreenConfig getScreenConfig() {
        return new ScreenConfig(true, false, false, null, true, true, true, true);
    }

    @Override
    public void onRefresh() {
        // refreshing without a connection is ignored
        if (networkMonitor.isConnected()) {
            // Pulling is already disabled while offline by updateRefreshState and
            // onNetworkChanged; this check also covers a connection lost between that update and
            // the gesture.
            issueSyncManager.refresh();
        }
    }

    @Override
    public void showPromo() {
        // PromoHost callback: the header is revealed once the promo fragment is ready to show.
        setHeaderVisible(true);
    }

    @Override
    public boolean handleActionUrl(final ActionUrl actionUrl) {
        Uri uri = actionUrl.getUri();
        // Group 1 of the publication pattern is the publication id; the method returns false even
        // when the URL matched.
        Matcher matcher = ActionUrlPatterns.PUBLICATION_PATTERN.matcher(uri.toString());
        if (matcher.matches()) {
            String publicationId = matcher.group(1);
            viewModel.selectPublication(publicationId);
        }

        return false;
    }

    /**
     * Moves the header with the first grid row. For example, with a 300 px header and a first
     * child of the same height whose top is -120, the header is shifted up 120 px; if the first
     * child has any other height the offset stays -300 and the header is fully hidden.
     */
    protected void updateHeaderOffset(final boolean animated) {
        if (!animated) {
            // update swipe refresh layout
            boolean atTop = issuesRecyclerView.isAtTop() && networkMonitor.isConnected();
            // A running refresh keeps the layout enabled, so scrolling never disables an indicator
            // that is still spinning; otherwise pulling is allowed only at the top while
            // connected.
            swipeRefreshLayout.setEnabled(swipeRefreshLayout.isRefreshing() || atTop);
        }

        // Before layout the header height is 0, which makes every offset 0.
        final int maxOffset = -headerView.getHeight();
        int newOffset = maxOffset;
        // The header follows the first child when that child has the header's height (the header
        // row); in every other case it is kept fully hidden.
        if (issuesRecyclerView.getChildCount() > 0) {
            final View firstChild = issuesRecyclerView.getChildAt(0);
            if (firstChild != null && firstChild.getHeight() == headerView.getHeight()) {
                newOffset = firstChild.getTop();
            }
        }
        // Clamping to 0 keeps the header from moving below its resting place, for example when the
        // first child's top is 40 during overscroll.
        animateHeaderOffset(Math.min(0, newOffset), animated);
    }

    protected void showIssues(final List<Issue> issues, boolean showIssueStatus) {
        issuesAdapter.setIssues(issues, showIssueStatus);
        // The placeholder and the footer share one visibility: both are VISIBLE when the adapter
        // has issues and GONE when it has none.
        final int visibility = issuesAdapter.hasIssues() ? View.VISIBLE : View.GONE;
        placeholderView.setVisibility(visibility);
        footerView.setVisibility(visibility);

        // Each new issue list also ends the refresh indicator and re-enables the filter spinner.
        updateRefreshState();
    }

    @Override
    public void onPause() {
        // Action URLs reach this fragment only between onResume and onPause.
        actionUrlManager.removeActionUrlHandler(this);
        super.onPause();
    }

    protected void showErrorToast() {
        Toast.makeText(getActivity(), StringResources.purchase_failed_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only show spinner option if needed
        if (!hasOwnedIssues && !hasSubscriptions && filterAdapter.getCount() == 1) {
            // Only the publication filter entry available, spinner can stay hidden
            filterSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Spinner.setSelection in updateIssueFilter can also trigger this callback, so the view
        // model may receive the filter it just published.
        IssueFilter filter = filterAdapter.getItem(position);
        viewModel.selectFilter(filter);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // do nothing
    }

    @Override
    public void onConnected(final NetworkType type) {
        // Both network callbacks share one path; the network type is not used.
        onNetworkChanged(type);
    }

    @Override
    public void onDisconnected() {
        onNetworkChanged(null);
    }

    /**
     * Reads the monitor's current state rather than the argument. Unlike updateHeaderOffset, this
     * does not keep a running refresh enabled.
     */
    public void onNetworkChanged(final NetworkType type) {
        final boolean atTop = issuesRecyclerView.isAtTop() && networkMonitor.isConnected();
        swipeRefreshLayout.setEnabled(atTop);
    }

    @Override
    public void onResume() {
        super.onResume();
        actionUrlManager.addActionUrlHandler(this);

        FragmentActivity activity = getActivity();
        // The activity's header view is made visible on every resume when the activity is a
        // BookmarkOpener.
        if (activity instanceof BookmarkOpener) {
            ((BookmarkOpener) activity).getHeaderView().setVisibility(View.VISIBLE);
        }

        // The stored result is handled here, while the fragment is resumed and can run fragment
        // transactions, and is cleared afterwards, so each result is handled once.
        if (pendingIntent != null) {
            // check for the requested action using the action string saved in onActivityResult
            if ("SHOW_PURCHASE_SCREEN".equals(pendingIntent.getAction())) {
                String contentId = pendingIntent.getStringExtra("EXTRA_ISSUE_CONTENT_ID");
                String issueId = pendingIntent.getStringExtra("EXTRA_ISSUE_ID");

                List<View> sharedViews = new ArrayList<>();
                View view = getView();
                if (view != null) {
                    // The grid cell is found by a tag built from the issue id; if it is not on
                    // screen the purchase screen opens without a shared element.
                    View issueView = view.findViewWithTag(getString(StringResources.issue_transition_tag, issueId));
                    if (issueView != null) {
                        sharedViews.add(issueView);
                    }
                }
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment fragment = fragmentFactory.createIssuePurchaseFragment(contentId, false);
                // Transition classes exist only from API 21. On older devices the purchase
                // fragment is swapped in without animation.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    TransitionSet sharedElementsSet = new TransitionSet().addTransition(new ChangeBounds())
                            .addTransition(new ChangeTransform())
                            .addTransition(new ChangeImageTransform());

                    fragment.setSharedElementEnterTransition(sharedElementsSet);
                    fragment.setEnterTransition(new Fade());
                    // Overlap is disabled on both fragments, so this grid fades out before the
                    // purchase screen fades in, while the shared cell moves between them.
                    fragment.setAllowEnterTransitionOverlap(false);
                    fragment.setAllowReturnTransitionOverlap(false);
                    for (View sharedView : sharedViews) {
                        ft.addSharedElement(sharedView, ViewCompat.getTransitionName(sharedView));
                    }
                    // These settings stay on this fragment and also apply to later transactions
                    // that replace it.
                    this.setExitTransition(new Fade());
                    this.setAllowEnterTransitionOverlap(false);
                    this.setAllowReturnTransitionOverlap(false);
                }
                // Adding to the back stack lets the back button return from the purchase screen to
                // this grid.
                ft.addToBackStack(null);
                ft.replace(ViewIds.fragment_container, fragment);
                ft.commit();
            } else if ("OPEN_FRAGMENT".equals(pendingIntent.getAction())) {
                String fragmentClassName = pendingIntent.getStringExtra("EXTRA_TARGET_FRAGMENT_CLASSNAME");
                Bundle fragmentArgs = pendingIntent.getBundleExtra("EXTRA_TARGET_FRAGMENT_ARGS");
                // The fragment class is named by the intent and created by reflection with the
                // bundled arguments, then shown through the KioskContext.
                Fragment fragment = Fragment.instantiate(getActivity(), fragmentClassName, fragmentArgs);
                navigator.showFragment(fragment);
            }

            // reset the pending intent
            pendingIntent = null;
        }

        AppMenuManager appMenuManager = navigator.getAppMenuManager();
        if (appMenuManager != null) {
            // When an app menu manager exists, it is told the kiosk URL on every resume.
            appMenuManager.openUrl("purple://kiosk/open");
        }

        // Navigation arguments run first, then the current filter is tracked again; on the first
        // resume no issues state has arrived yet, so nothing is tracked.
        handleNavigationArguments();
        dispatchNavigationEvent();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Purchase failures and network changes are received only between onStart and onStop.
        purchasesManager.addListener(failureListener);

        networkMonitor.addListener(this);
    }

    @Override
    public void onStop() {
        purchasesManager.removeListener(failureListener);

        networkMonitor.removeListener(this);
        // Leaving the screen also cancels any issue that issueOpener has queued for opening.
        issueOpener.cancelPendingIssue();

        super.onStop();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter and the grid layout manager must use the same column count.
        int columns = calculateColumnCount(getResources().getConfiguration());
        issuesAdapter.setColumnCount(columns);

        placeholderView = view.findViewById(ViewIds.issues_placeholder);

        issuesRecyclerView = view.findViewById(ViewIds.issues_recycler_view);
        issuesRecyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = createLayoutManager(columns);
        issuesRecyclerView.setLayoutManager(layoutManager);
        issuesRecyclerView.setAdapter(issuesAdapter);
        issuesRecyclerView.addOnScrollListener(scrollListener);

        footerView = view.findViewById(ViewIds.issues_footer);

        swipeRefreshLayout = view.findViewById(ViewIds.swipe_refresh_layout);
        // Converts 200 dp to pixels, for example 400 px at density 2.0, so the user must pull
        // further than the default to trigger a refresh.
        int distanceToTrigger = (int) (getResources().getDisplayMetrics().density * 200.0f);
        swipeRefreshLayout.setDistanceToTriggerSync(distanceToTrigger);
        swipeRefreshLayout.setColorSchemeResources(ColorResources.refresh_indicator);
        swipeRefreshLayout.setOnRefreshListener(this);

        headerView = view.findViewById(ViewIds.kiosk_header);
        issuesAdapter.setHeaderView(headerView);
        // The end value is replaced on each animated call in animateHeaderOffset; a null
        // interpolator makes the ObjectAnimator move linearly.
        translationAnimator = ObjectAnimator.ofFloat(headerView, View.TRANSLATION_Y, 0.0f);
        translationAnimator.setInterpolator(null);

        // The observers are bound to the view lifecycle, so they stop with the view and deliver
        // the latest values again when a new view is created.
        viewModel.getFilterState().observe(getViewLifecycleOwner(), this::updateIssueFilter);
        viewModel.getIssuesState().observe(getViewLifecycleOwner(), this::updateIssues);
        viewModel.getLoadingState().observe(getViewLifecycleOwner(), this::updateLoadingState);
        viewModel.getPromoState().observe(getViewLifecycleOwner(), this::updatePromoState);

        // The grid's scroll position is restored from the state saved in onSaveViewState.
        if (savedInstanceState != null) {
            // Restored after setLayoutManager so that this manager, not a later one, applies the
            // saved scroll position.
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(RECYCLER_LAYOUT_MANAGER);
            layoutManager.onRestoreInstanceState(savedRecyclerLayoutState);
        }
    }

    @Override
    protected void onViewDestroyed() {
        super.onViewDestroyed();

        disposables.clear();

        // The adapter outlives the view, so its header reference and its link to the RecyclerView
        // are removed here.
        issuesAdapter.setHeaderView(null);
        if (issuesRecyclerView != null) {
            issuesRecyclerView.setAdapter(null);
            issuesRecyclerView = null;
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout = null;
        }

        placeholderView = null;
        footerView = null;
        headerView = null;
        translationAnimator = null;
    }

    @Override
    protected void onSaveViewState(final Bundle outState) {
        super.onSaveViewState(outState);
        // The grid position is saved only while a view exists.
        if (issuesRecyclerView != null) {
            RecyclerView.LayoutManager manager = issuesRecyclerView.getLayoutManager();
            if (manager != null) {
                Parcelable savedRecyclerLayoutState = manager.onSaveInstanceState();
                outState.putParcelable(RECYCLER_LAYOUT_MANAGER, savedRecyclerLayoutState);
            }
        }
    }

    /**
     * Each argument is removed once used, so later calls from onResume or applyArguments do not
     * repeat it. A stored null action stays in the bundle, and a publication id is removed even
     * when it is empty.
     */
    private void handleNavigationArguments() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("ARG_NAVIGATION_ACTION")) {
            NavigationAction action = arguments.getParcelable("ARG_NAVIGATION_ACTION");
            if (action != null) {
                arguments.remove("ARG_NAVIGATION_ACTION");
                action.perform(this);
            }
        }
        if (arguments != null && arguments.containsKey("ARG_PUBLICATION_ID")) {
            String publicationId = arguments.getString("ARG_PUBLICATION_ID");
            if (!TextUtils.isEmpty(publicationId)) {
                viewModel.selectPublication(publicationId);
            }
            arguments.remove("ARG_PUBLICATION_ID");
        }
    }

    private void removePromoFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The promo is a child fragment placed in the header container; it is removed only when
        // present.
        Fragment detail = fragmentManager.findFragmentById(ViewIds.kiosk_header);
        if (detail != null) {
            fragmentManager.beginTransaction().remove(detail).commit();
        }
    }

    private void showPromoFragment(final PromoContent promo) {
        FragmentManager fragmentManager = getChildFragmentManager();

        Fragment incoming = PromoFragment.newInstance(promo);
        FragmentUtils.replaceFragment(fragmentManager, incoming, ViewIds.kiosk_header, false);
    }

    /**
     * Gives the header's height to the adapter as the height of the top row, or 0 to collapse that
     * row. INVISIBLE keeps the header's size measured, so a later show can read getHeight again.
     */
    private void setHeaderVisible(final boolean visible) {
        // The view is kept in a local variable so the delayed scroll still has it after the field
        // is nulled.
        final KioskIssuesRecyclerView recyclerView = issuesRecyclerView;
        if (headerView == null || recyclerView == null) {
            // header might not be inflated
            return;
        }
        final int headerHeight = visible ? headerView.getHeight() : 0;
        issuesAdapter.setHeaderHeight(headerHeight);
        headerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        updateHeaderOffset(true);

        // With at most one item the grid may not move on its own, so after 250 ms it scrolls up by
        // the header height to reveal the header row.
        if (visible && recyclerView.getItemCount() <= 1) {
            recyclerView.postDelayed(() -> recyclerView.smoothScrollBy(0, -headerHeight), 250);
        }
    }

    private void animateHeaderOffset(final float translationY, final boolean animated) {
        if (animated) {
            // When the animator is already running, only its values change and it is not started
            // again.
            translationAnimator.setFloatValues(headerView.getTranslationY(), translationY);
            if (!translationAnimator.isRunning()) {
                translationAnimator.start();
            }
        } else {
            // A jump cancels any running animation first, so the animation cannot overwrite the
            // new position.
            if (translationAnimator.isRunning()) {
                translationAnimator.cancel();
            }
            headerView.setTranslationY(translationY);
        }
    }

    /**
     * The layout is enabled so the indicator can show, and the spinner is disabled so the filter
     * cannot change during loading.
     */
    private void showRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
            swipeRefreshLayout.setEnabled(true);
        }
        if (filterSpinner != null) {
            filterSpinner.setEnabled(false);
        }
    }

    private void updateIssueFilter(final KioskIssuesViewModel.FilterState filterState) {
        if (filterState != null) {
            List<IssueFilter> filters = filterState.getFilters();
            IssueFilter selectedFilter = filterState.getSelectedFilter();

            filterAdapter.setItems(filters);
            // The index is -1 when the selected filter is not in the new list.
            int index = filters.indexOf(selectedFilter);
            filterSpinner.setSelection(index);
            filterAdapter.setSelectedItem(selectedFilter);
        }
    }

    private void updateIssues(final KioskIssuesViewModel.IssuesState issuesState) {
        if (issuesState != null) {
            List<Issue> issues = issuesState.getIssues();
            IssueFilter filter = issuesState.getFilter();
            // Issue status is shown only under the subscriptions filter.
            boolean showIssueStatus = filter instanceof IssueFilter.Subscriptions;
            showIssues(issues, showIssueStatus);
            currentSelection = filter;
            // Each new issue list tracks the screen again for its filter.
            dispatchNavigationEvent();
        }
    }

    private void updateLoadingState(final Boolean loading) {
        // A null value counts as not loading.
        if (Boolean.TRUE.equals(loading)) {
            showRefreshing();
        } else {
            updateRefreshState();
        }
    }

    /**
     * A visible promo replaces the header's child fragment. A hidden or missing promo collapses
     * the header and removes it, while a null state only removes the child fragment.
     */
    private void updatePromoState(final KioskIssuesViewModel.PromoState promoState) {
        if (promoState != null) {
            PromoContent promo = promoState.getPromo();
            if (promo != null && promoState.isPromoVisible()) {
                showPromoFragment(promo);
            } else {
                setHeaderVisible(false);
                removePromoFragment();
            }
        } else {
            removePromoFragment();
        }
    }

    private void updateRefreshState() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            if (issuesRecyclerView != null) {
                boolean enabled = issuesRecyclerView.isAtTop() && networkMonitor.isConnected();
                swipeRefreshLayout.setEnabled(enabled);
            }
        }
        if (filterSpinner != null) {
            filterSpinner.setEnabled(true);
        }
    }

    private void hideHeader() {
        setHeaderVisible(false);
    }

    private GridLayoutManager createLayoutManager(final int columns) {
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
        // The adapter decides how many columns each position spans.
        layoutManager.setSpanSizeLookup(issuesAdapter.getSpanSizeLookup());
        return layoutManager;
    }

    /**
     * Converts the dimensions from pixels to dp to match screenWidthDp. For example, an 800 dp
     * screen with 16 dp padding on each side leaves 768, and 768 divided by a 180 dp column,
     * floored, gives 4; a screen narrower than one column still gets 1.
     */
    private int calculateColumnCount(final Configuration configuration) {
        Resources resources = getResources();
        float scale = resources.getDisplayMetrics().density;

        final float columnWidth = resources.getDimension(DimenResources.issue_column_width) / scale;
        final float horizontalPadding = resources.getDimension(DimenResources.issue_list_padding) * 2 / scale;

        final int availableWidth = (int) (configuration.screenWidthDp - horizontalPadding);
        return (int) Math.max(1, Math.floor(availableWidth / columnWidth));
    }

    @Override
    public void hidePromo() {
        final View content = getView();
        if (content != null) {
            // Posting defers the hide to the next pass of the main loop; without a view, nothing
            // happens.
            content.post(this::hideHeader);
        }
    }

    @Override
    public void applyArguments() {
        // NavigationHost callback that runs any pending navigation arguments again.
        handleNavigationArguments();
    }

    @Override
    public void startIntentForResult(final Intent intent, final int requestCode) {
        // Results come back through onActivityResult, which keeps only request code 10.
        startActivityForResult(intent, requestCode);
    }

    /**
     * A publication filter sends both a screen event and a browse action; other filters and null
     * send nothing.
     */
    private void dispatchNavigationEvent() {
        IssueFilter filter = currentSelection;
        if (filter instanceof IssueFilter.Owned) {
            analyticsTracker.trackEvent(new OwnedIssuesEvent());
        } else if (filter instanceof IssueFilter.Subscriptions) {
            analyticsTracker.trackEvent(new SubscriptionsEvent());
        } else if (filter instanceof IssueFilter.Publication) {
            Publication publication = ((IssueFilter.Publication) filter).getPublication();
            analyticsTracker.trackEvent(new PublicationEvent(publication));
            analyticsTracker.trackAction(new PublicationBrowseEvent(publication));
        }
    }

    /**
     * Every scroll recomputes the header offset without animation, so the header follows the grid
     * frame by frame.
     */
    private static class KioskScrollListener extends RecyclerView.OnScrollListener {

        private final KioskIssuesFragment fragment;

        public KioskScrollListener(final KioskIssuesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            fragment.updateHeaderOffset(false);
        }

    }

    /**
     * Every purchase or restore failure shows the same toast, whatever the product or reason.
     */
    private static class PurchaseFailureListener implements KioskPurchasesManager.Listener {

        private final KioskIssuesFragment fragment;

        PurchaseFailureListener(final KioskIssuesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPurchaseFailed(final String productId, final FailureReason reason) {
            fragment.showErrorToast();
        }

    }

}

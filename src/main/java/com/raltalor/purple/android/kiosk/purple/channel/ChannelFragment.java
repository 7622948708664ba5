/*
 * Shows the kiosk's publications as swipeable pages in a ViewPager, with pull-to-refresh, a page
 * indicator, previous/next arrows and a one-time showcase. Once the view exists, each publications
 * list from the store repository goes through loadChannels. That method combines the issues with
 * the layout and showcase options, and onChannelsLoaded hands the result to showChannels to fill
 * the adapter and pick a page. The kiosk sync state drives the refresh indicator. Issue clicks
 * arrive over the event bus and open the issue or a paywall. The field currentPage carries the
 * chosen page across view destruction, pause, refresh and saved state.
 */
package com.raltalor.purple.android.kiosk.purple.channel;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.common.base.Optional;
import com.raltalor.purple.android.app.ActionUrl;
import com.raltalor.purple.android.app.ActionUrlHandler;
import com.raltalor.purple.android.app.ActionUrlManager;
import com.raltalor.purple.android.app.AppResourcesManager;
import com.raltalor.purple.android.app.BookmarkOpener;
import com.raltalor.purple.android.app.ScreenConfig;
import com.raltalor.purple.android.app.ShowcaseHost;
import com.raltalor.purple.android.app.TransitionType;
import com.raltalor.purple.android.app.menu.AppMenuManager;
import com.raltalor.purple.android.app.purple.BoolResources;
import com.raltalor.purple.android.app.purple.ColorResources;
import com.raltalor.purple.android.app.purple.LayoutIds;
import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.ViewIds;
import com.raltalor.purple.android.app.errors.ErrorReporter;
import com.raltalor.purple.android.commons.connectivity.ConnectivityListener;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.commons.connectivity.NetworkType;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.kiosk.purple.ArticleBundleFactory;
import com.raltalor.purple.android.kiosk.purple.KioskSyncState;
import com.raltalor.purple.android.kiosk.purple.FragmentComponent;
import com.raltalor.purple.android.kiosk.purple.IssueComparator;
import com.raltalor.purple.android.kiosk.purple.KioskBaseFragment;
import com.raltalor.purple.android.kiosk.purple.KioskFragmentFactory;
import com.raltalor.purple.android.kiosk.purple.analytics.events.content.ChannelContentEvent;
import com.raltalor.purple.android.kiosk.purple.analytics.events.screen.ChannelScreenEvent;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.showcase.ChannelShowcase;
import com.raltalor.purple.android.kiosk.purple.showcase.ShowcaseConfig;
import com.raltalor.purple.android.response.StoreRepository;
import com.raltalor.purple.android.tracking.TrackingHelper;
import com.raltalor.purple.android.tracking.lifecycle.TrackingLifecycle;
import com.raltalor.purple.android.util.drawable.DrawableUtils;
import com.raltalor.purple.android.internal.persistence.PersistentDataService;
import com.raltalor.purple.android.util.ui.ActivityUtils;
import com.raltalor.purple.android.util.routing.ActionUrlPatterns;
import com.viewpagerindicator.CirclePageIndicator;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

import kotlin.collections.CollectionsKt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelFragment extends KioskBaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ConnectivityListener, ActionUrlHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelFragment.class);
    /**
     * Argument key holding a publication to jump to; readPublicationArgument removes it after
     * reading, so it is applied only once.
     */
    private static final String ARG_PUBLICATION_ID = "ARG_PUBLICATION_ID";
    /**
     * Holds the store, sync-state and channel-load subscriptions; it is cleared when the view is
     * destroyed, because every callback touches views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Used when the transition resource cannot be parsed in onCreate.
     */
    private TransitionType transitionType = TransitionType.FADE;
    /**
     * A separate object is registered on the event bus between onStart and onStop, so only its
     * annotated method is exposed as a subscriber.
     */
    private final EventSubscriber eventSubscriber = new EventSubscriber(this);
    @Inject
    ConnectivityMonitor connectivityMonitor;
    @Inject
    KioskManagerImpl kioskManager;
    @Inject
    PersistentDataService settings;
    @Inject
    KioskContext kioskContext;
    @Inject
    KioskPurchasesManager purchasesManager;
    @Inject
    AppResourcesManager appResourcesManager;
    @Inject
    KioskFragmentFactory fragmentFactory;
    @Inject
    ActionUrlManager actionUrlManager;
    @Inject
    ErrorReporter errorReporter;
    @Inject
    StoreRepository storeRepository;
    @Inject
    TrackingHelper trackingHelper;
    private ChannelConfigLoader configLoader;
    private ChannelOptionsLoader optionsLoader;
    private ChannelPagerAdapter channelAdapter;
    /**
     * True once showChannels has run and false again after a refresh starts; it decides what
     * onResume does and whether the page is saved with the view state.
     */
    private boolean channelsLoaded;
    /**
     * Last non-temporary refreshing state, used by onResume to bring back an indicator the view
     * lost.
     */
    private boolean refreshing;
    /**
     * Pending publication id from the arguments; showChannels turns it into a page index and then
     * clears it.
     */
    private String selectedPublicationId;
    /**
     * Taken from the layout config for the current orientation in updatePageIndicator;
     * onPageSelected only updates the arrows while it is true.
     */
    private boolean showNavigationArrows;
    private AppCompatImageView previousButton;
    private AppCompatImageView nextButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Page to restore. It is written on view destruction, pause, refresh and restored state, and
     * clamped to the list in showChannels.
     */
    private int currentPage;
    private ChannelLayout channelLayout;
    private ShowcaseConfig showcaseConfig;
    private ChannelShowcase showcase;
    /**
     * Set once the showcase has been shown; showShowcase returns early while it is non-null, and
     * issue clicks are ignored while it is visible.
     */
    private ShowcaseView showcaseView;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;

    private static final class EventSubscriber {
        private final ChannelFragment fragment;
        private EventSubscriber(ChannelFragment fragment) {
            this.fragment = fragment;
        }

        @Subscribe
        public void onOpenChannelArticle(IssueClickEvent event) {
            fragment.onArticleSelected(event);
        }
    }

    /**
     * Any state other than InProgress counts as finished, which also re-enables pull-to-refresh if
     * the device is connected.
     */
    private void onSyncStateChanged(KioskSyncState state) throws Exception {
        if (state instanceof KioskSyncState.InProgress) {
            setRefreshing(true, false);
        } else {
            setRefreshing(false, false);
        }
    }

    /**
     * The stored flag is what showShowcase reads, so a dismissed showcase does not come back on
     * later loads.
     */
    private void onShowcaseDismissed() {
        settings.putBoolean(StringResources.pref_channel_showcase_shown, true);
        showcase = null;
    }

    /**
     * zip waits for one item from each of the issue, layout and options sources, and firstOrError
     * keeps only the first combined result. A failure is only logged, so the refresh indicator
     * stays as the sync state last set it.
     */
    private void loadChannels(List<Publication> publications) {
        Observable<ChannelLayout> configs = configLoader.load();
        Observable<Optional<ShowcaseConfig>> options = optionsLoader.load();
        Observable<ChannelData> channelData = Observable.zip(ArticleBundleFactory.loadIssues(publications, true, purchasesManager, true).toObservable(), configs, options, ChannelData::new);
        // Loading runs on the io scheduler, and the result is delivered on the main thread because
        // showChannels changes views.
        disposables.add(channelData.firstOrError().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onChannelsLoaded(data),
                        error -> LOGGER.warn("Failed to load channels: {}", error.getMessage())));
    }

    /**
     * A null id leaves the bundle empty but still attached, so readPublicationArgument always
     * finds arguments and simply sees no key.
     */
    public static ChannelFragment newInstance(String publicationId) {
        ChannelFragment fragment = new ChannelFragment();
        Bundle bundle = new Bundle();
        if (publicationId != null) {
            bundle.putString(ARG_PUBLICATION_ID, publicationId);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Updates the refresh indicator; unless {@code temporary} is set, the refreshing state is remembered as well.
     */
    private void setRefreshing(final boolean active, boolean temporary) {
        // A local copy is captured, so the posted runnable still has the layout even if
        // onViewDestroyed has nulled the field by the time it runs.
        final SwipeRefreshLayout layout = this.swipeRefreshLayout;
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.setRefreshing(active);
            }
        });
        // Temporary calls only flip the visible indicator. Stopping a real refresh also re-enables
        // the pull gesture, but only while connected.
        if (!temporary) {
            refreshing = active;
            if (!active) {
                swipeRefreshLayout.setEnabled(connectivityMonitor.isConnected());
            }
        }
    }

    /**
     * Opens either every visible issue of the publication with a valid entitlement, sorted by
     * IssueComparator, or just the clicked one, depending on a boolean resource.
     */
    private void openIssue(Issue issue) {
        Bundle bundle = ArticleBundleFactory.createBundle(issue, null, null);
        List<String> issueIds;
        // Either all available and entitled issues of the publication in sorted order, or only the selected one
        if (getResources().getBoolean(BoolResources.channel_open_all_issues)) {
            issueIds = CollectionsKt.map(CollectionsKt.sortedWith(CollectionsKt.filter(CollectionsKt.filter(issue.getPublication().getIssues(), purchasesManager::isItemVisible), purchasesManager::isEntitlementValid), IssueComparator.INSTANCE), Issue::getId);
        } else {
            issueIds = Collections.singletonList(issue.getId());
        }
        // Marks which of the opened issues to start on, since the list may hold several.
        bundle.putString("EXTRA_INITIAL_ISSUE_ID", issue.getId());
        kioskContext.openIssues(issueIds, bundle, transitionType);
        // Temporary, so the remembered refreshing state survives leaving the screen and onResume
        // can restore it.
        setRefreshing(false, true);
    }

    private void showShowcase() {
        if (showcaseView != null) {
            return;
        }
        // Three conditions must hold: the showcase resource is enabled, a showcase config was
        // loaded, and the persisted shown flag is still false.
        boolean showcaseEnabled = getResources().getBoolean(BoolResources.channel_showcase_enabled) && showcaseConfig != null;
        boolean showcaseShown = settings.getBoolean(StringResources.pref_channel_showcase_shown, false);
        if (showcaseEnabled && !showcaseShown) {
            FragmentActivity activity = getActivity();
            // The hosting activity, if it supports showcases, is prepared before the showcase view
            // appears.
            if (activity instanceof ShowcaseHost) {
                ((ShowcaseHost) activity).prepareForShowcase();
            }
            showcase = new ChannelShowcase(activity, showcaseConfig, () -> onShowcaseDismissed());
            showcaseView = showcase.show();
        }
    }

    /**
     * Chooses the landscape or portrait config from the current orientation. For example, a config
     * with showPageIndicator set but only one publication still hides the indicator. Any position
     * other than "left" or "right" centres it.
     */
    private void updatePageIndicator() {
        int numPublications = channelAdapter.getCount();
        int orientation = getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        ChannelLayoutConfig conf = landscape ? channelLayout.getLandscapeConfig() : channelLayout.getPortraitConfig();
        this.showNavigationArrows = conf.showNavigationArrows;
        // A single page needs no indicator, whatever the config says.
        boolean indicatorVisible = conf.showPageIndicator && numPublications > 1;
        int newVisibility = indicatorVisible ? View.VISIBLE : View.GONE;
        pageIndicator.setVisibility(newVisibility);
        RelativeLayout.LayoutParams bottomLayoutParams = (RelativeLayout.LayoutParams) pageIndicator.getLayoutParams();
        if ("center".equals(conf.pageIndicatorPosition)) {
            bottomLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if ("left".equals(conf.pageIndicatorPosition)) {
            bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if ("right".equals(conf.pageIndicatorPosition)) {
            bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            bottomLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        // The rules were changed on the existing params object, so a new layout pass is requested
        // to apply them.
        pageIndicator.requestLayout();
    }

    /**
     * Started from onResume and stopped from onPause, so tracking runs only while the fragment is
     * in the foreground.
     */
    private void setTrackingActive(final boolean active) {
        if (active) {
            TrackingLifecycle.start(trackingHelper);
        } else {
            TrackingLifecycle.stop(trackingHelper);
        }
    }

    @Override
    public ScreenConfig getScreenConfig() {
        return new ScreenConfig(true, false, false, "", true, false, true, true);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The key is written by onSaveViewState only after channels have loaded; without it,
        // currentPage keeps its current value.
        if (bundle != null && bundle.containsKey("state_current_publication")) {
            currentPage = bundle.getInt("state_current_publication");
        }
    }

    /**
     * Applies loaded data: it stores the layout and showcase config, stops the refresh indicator,
     * resolves any pending publication id, fills the adapter and selects a page.
     */
    void showChannels(List<Publication> list, ChannelLayout layout, ShowcaseConfig config) {
        channelLayout = layout;
        showcaseConfig = config;
        setRefreshing(false, false);
        channelsLoaded = true;
        String channelId = selectedPublicationId;
        if (channelId != null) {
            // When the id is not in the list this can be -1, as handleActionUrl also expects; the
            // clamp below then turns it into page 0.
            currentPage = ArticleBundleFactory.indexOfPublication(list, channelId);
            selectedPublicationId = null;
        }
        // Keeps the page inside the list. With 3 publications and currentPage 5 this gives 2; with
        // an empty list min gives -1 and max raises it to 0.
        int newPosition = Math.max(0, Math.min(list.size() - 1, currentPage));
        channelAdapter.setPublications(list, layout);
        updatePageIndicator();
        viewPager.setCurrentItem(newPosition);
        // Called directly so tracking and arrow visibility are updated even when the pager stays
        // on the same item, for which ViewPager reports no page change.
        onPageSelected(newPosition);
        // No showcase is offered over an empty channel.
        if (!list.isEmpty()) {
            showShowcase();
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(LayoutIds.fragment_channel, viewGroup, false);
    }

    @Override
    protected void injectDependencies(FragmentComponent fragmentComponent) {
        fragmentComponent.inject(this);
    }

    /**
     * Saves the current page before the pager is dropped, and detaches every listener and the
     * adapter so destroyed views stop calling back into the fragment. onViewCreated rebuilds all
     * of them.
     */
    @Override
    protected void onViewDestroyed() {
        super.onViewDestroyed();
        disposables.clear();
        if (showcase != null) {
            showcase.dismiss();
            showcase = null;
        }
        if (viewPager != null) {
            currentPage = viewPager.getCurrentItem();
            viewPager.removeOnPageChangeListener(this);
            viewPager.setAdapter(null);
            viewPager = null;
        }
        pageIndicator = null;
        if (previousButton != null) {
            previousButton.setOnClickListener(null);
            previousButton = null;
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(null);
            nextButton = null;
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout = null;
        }
    }

    @Override
    protected void onSaveViewState(Bundle bundle) {
        super.onSaveViewState(bundle);
        // Before channels load, the pager position carries no meaning, so nothing is written and a
        // restored page is kept instead.
        if (viewPager != null && channelsLoaded) {
            bundle.putInt("state_current_publication", viewPager.getCurrentItem());
        }
    }

    /**
     * New arguments may carry a publication id; it is applied at once if publications are already
     * shown.
     */
    @Override
    public void onArgumentsChanged() {
        readPublicationArgument();
    }

    @Override
    public void onConnected(NetworkType networkType) {
        swipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void onDisconnected() {
        // Changes the view directly rather than through setRefreshing, so the remembered
        // refreshing state is left alone.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Only starts a refresh while connected. It remembers the page so showChannels can return to
     * it, and after that the sync-state stream drives the indicator.
     */
    @Override
    public void onRefresh() {
        if (connectivityMonitor.isConnected()) {
            if (viewPager != null) {
                currentPage = viewPager.getCurrentItem();
            }
            channelsLoaded = false;
            kioskManager.refresh();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Pull-to-refresh is only allowed while the pager is idle, so a sideways swipe
        // is not read as a pull.
        swipeRefreshLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE && connectivityMonitor.isConnected());
    }

    @Override
    public void onClick(View view) {
        // Arrows move by one page and stop at the ends; for example, with 3 pages, next does
        // nothing on page 2 and previous does nothing on page 0.
        int currentItem = viewPager.getCurrentItem();
        if (view.equals(nextButton)) {
            if (currentItem < channelAdapter.getCount() - 1) {
                currentItem += 1;
                viewPager.setCurrentItem(currentItem);
            }
        } else if (view.equals(previousButton) && currentItem > 0) {
            currentItem -= 1;
            viewPager.setCurrentItem(currentItem);
        }
    }

    /**
     * The adapter and loaders are created here rather than with the view, so they and the loaders'
     * restored state survive view recreation.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        channelAdapter = new ChannelPagerAdapter(this, fragmentFactory);
        configLoader = new ChannelConfigLoader(getContext(), appResourcesManager, errorReporter);
        configLoader.restoreState(bundle);
        optionsLoader = new ChannelOptionsLoader(getContext(), appResourcesManager, errorReporter);
        optionsLoader.restoreState(bundle);
        String transitionValue = getResources().getString(StringResources.channel_article_transition);
        try {
            // An unparseable value leaves the FADE default in place and only logs a warning.
            transitionType = TransitionType.fromValue(transitionValue);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Invalid value for channel article transition: {}", transitionValue);
        }
    }

    /**
     * Required by the listener interface; scroll offsets are not used.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * For a non-empty list, it records screen and content tracking events for the selected
     * publication and tells a bookmark-aware activity its name. Arrow visibility follows the
     * position; for example, with 3 pages, page 0 hides previous and page 2 hides next.
     */
    @Override
    public void onPageSelected(int position) {
        List<Publication> publications = channelAdapter.getPublications();
        if (!publications.isEmpty()) {
            Publication publication = publications.get(position);
            KioskTrackingService tracking = kioskContext.getTrackingService();
            if (tracking != null) {
                tracking.trackEvent(new ChannelScreenEvent(publication));
                tracking.trackEvent(new ChannelContentEvent(publication));
            }
            AppCompatActivity activity = ActivityUtils.getAppCompatActivity(this);
            if (activity instanceof BookmarkOpener) {
                ((BookmarkOpener) activity).onPublicationSelected(publication.getName());
            }
        }
        if (showNavigationArrows) {
            previousButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            nextButton.setVisibility(position < publications.size() - 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clicks are ignored while the showcase is on screen. An issue that needs an entitlement the
     * user lacks opens the paywall instead.
     */
    protected void onArticleSelected(IssueClickEvent articleClickEvent) {
        if (showcaseView != null && showcaseView.getVisibility() == View.VISIBLE) {
            return;
        }
        Issue issue = articleClickEvent.getIssue();
        if (!issue.isEntitlementRequired() || purchasesManager.isEntitlementValid(issue)) {
            openIssue(issue);
        } else {
            kioskContext.openPaywall(fragmentFactory.createPaywallFragment());
        }
    }

    /**
     * Accepts only URLs that fully match the publication pattern with an id present in the
     * adapter, and scrolls the pager to it. In every other case it returns false.
     */
    @Override
    public boolean handleActionUrl(ActionUrl actionUrl) {
        Uri uri = actionUrl.getUri();
        Matcher m = ActionUrlPatterns.PUBLICATION_PATTERN.matcher(uri.toString());
        if (m.matches()) {
            String publicationId = m.group(1);
            int scrollTo = ArticleBundleFactory.indexOfPublication(channelAdapter.getPublications(), publicationId);
            if (scrollTo != -1) {
                viewPager.setCurrentItem(scrollTo);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        setTrackingActive(false);
        // Remembers the page while paused; the action URL handler is registered only between
        // resume and pause.
        currentPage = viewPager.getCurrentItem();
        actionUrlManager.removeActionUrlHandler(this);
        super.onPause();
    }

    /**
     * If loading is still running and the remembered refresh lost its indicator, the indicator is
     * shown again. Once channels are loaded, the indicator is cleared and the page indicator
     * reapplied for the current orientation. The current page is also re-selected, which tracks it
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        actionUrlManager.addActionUrlHandler(this);
        if (!channelsLoaded && refreshing && !swipeRefreshLayout.isRefreshing()) {
            setRefreshing(true, false);
        } else if (channelsLoaded) {
            setRefreshing(false, false);
            updatePageIndicator();
            onPageSelected(viewPager.getCurrentItem());
        }
        AppMenuManager appMenuManager = kioskContext.getAppMenuManager();
        if (appMenuManager != null) {
            appMenuManager.selectItem("purple://kiosk/feed/open");
        }
        setTrackingActive(true);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Lets both loaders keep their state across recreation; onCreate restores it from the same
        // bundle.
        if (configLoader != null) {
            configLoader.saveState(bundle);
        }
        if (optionsLoader != null) {
            optionsLoader.saveState(bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus subscription and connectivity listener exist only between onStart and onStop.
        // Reading the argument here applies an id set before the fragment started.
        eventBus.register(eventSubscriber);
        connectivityMonitor.addListener(this);
        readPublicationArgument();
    }

    @Override
    public void onStop() {
        eventBus.unregister(eventSubscriber);
        connectivityMonitor.removeListener(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        viewPager = view.findViewById(ViewIds.channel_view_pager);
        viewPager.setPageMargin(0);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(channelAdapter);
        pageIndicator = view.findViewById(ViewIds.channel_page_indicator);
        pageIndicator.setSnap(true);
        pageIndicator.setViewPager(viewPager);
        previousButton = view.findViewById(ViewIds.channel_previous);
        previousButton.setOnClickListener(this);
        nextButton = view.findViewById(ViewIds.channel_next);
        nextButton.setOnClickListener(this);
        Context context = getContext();
        int iconColorId = ColorResources.channel_navigation_tint;
        DrawableUtils.tint(context, previousButton.getDrawable(), iconColorId);
        DrawableUtils.tint(context, nextButton.getDrawable(), iconColorId);
        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(ViewIds.channel_swipe_refresh);
        // The pull distance is 200 density-independent pixels in pixels; for example, density 2.0
        // gives 400.
        swipeRefreshLayout.setDistanceToTriggerSync((int) (getResources().getDisplayMetrics().density * 200.0F));
        swipeRefreshLayout.setColorSchemeResources(ColorResources.swipe_refresh_progress);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The indicator starts visible until the first sync state or loaded channel list turns it
        // off.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        this.swipeRefreshLayout = swipeRefreshLayout;
        // Every publications list from the repository starts a new channel load, and sync-state
        // changes update the refresh indicator. Both subscriptions are cleared in onViewDestroyed.
        disposables.add(storeRepository.getPublications().observeOn(AndroidSchedulers.mainThread()).subscribe(list -> loadChannels(list)));
        disposables.add(kioskManager.observeSyncState().observeOn(AndroidSchedulers.mainThread()).subscribe(state -> onSyncStateChanged(state)));
    }

    /**
     * Consumes the publication argument once by removing it. If publications are already shown, it
     * reruns showChannels on a copy of the current list with the existing layout and config;
     * otherwise the id waits for the next showChannels.
     */
    private void readPublicationArgument() {
        Bundle arguments = getArguments();
        if (arguments.containsKey(ChannelFragment.ARG_PUBLICATION_ID)) {
            selectedPublicationId = arguments.getString(ChannelFragment.ARG_PUBLICATION_ID);
            arguments.remove(ChannelFragment.ARG_PUBLICATION_ID);
            List<Publication> list = new ArrayList<>(channelAdapter.getPublications());
            if (!list.isEmpty()) {
                showChannels(list, channelLayout, showcaseConfig);
            }
        }
    }

    private void onChannelsLoaded(ChannelData result) throws Exception {
        // A missing showcase config becomes null, which makes showShowcase skip the showcase.
        showChannels(result.getPublications(), result.getLayout(), result.getShowcaseConfig().orNull());
    }
}

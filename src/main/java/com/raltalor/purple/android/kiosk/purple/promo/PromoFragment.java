/*
 * Shows a promotional storytelling page inside a parent fragment. On a fresh view it fetches the
 * current promo from the repository and reads its install state. If the promo still needs
 * downloading, it downloads it, first waiting for a connection when offline. Once installed, it
 * loads the content bundle and embeds the bundle's first content as a child storytelling fragment.
 * A recreated view instead shows the bundle saved in onSaveInstanceState. Taps on the page arrive
 * as storytelling actions and are sent to URL managers, web views, the browser or a file viewer,
 * and each handled action is tracked. The parent, through PromoHost, is asked to show or hide the
 * promo area.
 */
package com.raltalor.purple.android.kiosk.purple.promo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.raltalor.purple.android.app.ActionUrlManager;
import com.raltalor.purple.android.app.BookmarkOpener;
import com.raltalor.purple.android.app.IssueDownloadState;
import com.raltalor.purple.android.app.IssueInstallState;
import com.raltalor.purple.android.app.RemoteLog;
import com.raltalor.purple.android.app.ScreenConfig;
import com.raltalor.purple.android.app.purple.ColorIds;
import com.raltalor.purple.android.app.purple.LayoutIds;
import com.raltalor.purple.android.app.purple.ViewIds;
import com.raltalor.purple.android.app.purple.bundle.ContentBundleLoader;
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.app.purple.web.WebFragment;
import com.raltalor.purple.android.commons.bundle.Content;
import com.raltalor.purple.android.commons.bundle.ContentBundle;
import com.raltalor.purple.android.commons.connectivity.ConnectivityListener;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.commons.connectivity.NetworkType;
import com.raltalor.purple.android.content.ContentManager;
import com.raltalor.purple.android.issues.DownloadProgressListener;
import com.raltalor.purple.android.issues.IssueContentManager;
import com.raltalor.purple.android.core.IssueFileProvider;
import com.raltalor.purple.android.issues.IssueState;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.core.WebFragmentHost;
import com.raltalor.purple.android.kiosk.purple.FragmentComponent;
import com.raltalor.purple.android.kiosk.purple.KioskBaseFragment;
import com.raltalor.purple.android.kiosk.purple.KioskConfigurationManager;
import com.raltalor.purple.android.kiosk.purple.PromoComponent;
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PromoContent;
import com.raltalor.purple.android.kiosk.purple.tracking.events.promo.PromoActionEvent;
import com.raltalor.purple.android.presenter.storytelling.StorytellingFragment;
import com.raltalor.purple.android.presenter.storytelling.StorytellingFragmentFactory;
import com.raltalor.purple.android.presenter.storytelling.PageFragmentListener;
import com.raltalor.purple.android.presenter.storytelling.StorytellingPageFragment;
import com.raltalor.purple.android.response.StoreRepository;
import com.raltalor.purple.android.utils.web.BrowserUtils;
import com.raltalor.purple.android.common.fragment.FragmentUtils;
import com.raltalor.purple.storytellingengine.android.core.StorytellingContext;
import com.raltalor.purple.storytellingengine.android.util.UrlUtils;
import com.raltalor.purple.storytellingengine.android.widget.action.StorytellingAction;
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenUrlAction;
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenFileAction;
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenArtefactAction;
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenWebUrlAction;

import com.google.common.base.Optional;

import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fragment registers itself as the download, connectivity and page listener; onDestroy removes
 * the first two registrations.
 */
public class PromoFragment extends KioskBaseFragment implements DownloadProgressListener, ConnectivityListener, PageFragmentListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(PromoFragment.class);
    @Inject KioskManagerImpl kioskManager;
    @Inject KioskConfigurationManager kioskConfigurationManager;
    @Inject KioskContext kioskContext;
    @Inject StorytellingFragmentFactory storytellingFactory;
    @Inject ConnectivityMonitor connectivityMonitor;
    @Inject IssueContentManager issueManager;
    @Inject ContentManager contentManager;
    @Inject ActionUrlManager actionUrlManager;
    @Inject StorytellingContext storytellingContext;
    /**
     * Supplies the current promo as an Optional; the fresh-start path and the restore path in
     * onViewCreated both subscribe to it.
     */
    @Inject StoreRepository promoRepository;
    /**
     * Holds the subscriptions tied to the view; onViewDestroyed clears them, so a repository query
     * or download subscription ends with the view.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by setPromoContent or restoreFromBundle, and null before that or when the repository
     * reports no promo; downloadPromo does nothing while it is null.
     */
    private PromoContent promoContent;
    /**
     * Read back from the arguments in injectDependencies and passed into PromoModule together with
     * the version.
     */
    private String promoContentId;
    private int promoContentVersion;
    /**
     * The bundle load started by showPromoContent is kept apart from disposables, so
     * onViewDestroyed leaves it running and only onDestroy disposes it.
     */
    protected Disposable promoSubscription;
    private PromoComponent promoComponent;
    /**
     * The last bundle passed to showContent; onSaveInstanceState saves it under STATE_PAGES so a
     * recreated view can show it again without reloading.
     */
    protected ContentBundle contentBundle;

    /**
     * Stores only the id and version, not the PromoContent object, under the same keys that
     * injectDependencies reads; the object itself is fetched again from the repository in
     * onViewCreated.
     */
    public static PromoFragment newInstance(PromoContent promoContent) {
        PromoFragment fragment = new PromoFragment();
        Bundle args = new Bundle();
        args.putString("ARG_PROMO_CONTENT_ID", promoContent.getContentId());
        args.putInt("ARG_PROMO_CONTENT_VERSION", promoContent.getVersion());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onViewDestroyed() {
        super.onViewDestroyed();
        // clear disposes the current subscriptions but keeps the composite usable, so a later view
        // of the same fragment can add to it again.
        this.disposables.clear();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentPromo, container, false);
    }

    @Override
    protected void injectDependencies(FragmentComponent fragmentComponent) {
        // The arguments must be read before building the component, because PromoModule is made
        // from them; this relies on newInstance having set them.
        Bundle args = getArguments();
        this.promoContentId = args.getString("ARG_PROMO_CONTENT_ID");
        this.promoContentVersion = args.getInt("ARG_PROMO_CONTENT_VERSION");
        PromoComponent.Builder builder = fragmentComponent.promoComponentBuilder();
        builder.promoModule(new PromoModule(this.promoContentId, this.promoContentVersion));
        this.promoComponent = builder.build();
        // The @Inject fields are filled only from here on, so no other method may touch them
        // before injection has run.
        this.promoComponent.inject(this);
    }

    public PromoComponent getPromoComponent() {
        return this.promoComponent;
    }

    /**
     * When offline, registers this fragment so that onConnected starts the download later instead
     * of failing now.
     */
    private void loadPromoWhenConnected() {
        if (this.connectivityMonitor.isConnected()) {
            downloadPromo();
        } else {
            this.connectivityMonitor.addListener(this);
        }
    }

    private void downloadPromo() {
        // Does nothing until a promo has been stored from the repository.
        if (this.promoContent != null) {
            // Registered so onIssueStateChanged can show the promo once the download completes;
            // removed again in onDestroy.
            this.issueManager.addIssueStateListener(this);
            // The completion handler is empty, because success is seen through
            // onIssueStateChanged; an error goes to onDownloadError, which hides the promo.
            this.disposables.add(this.issueManager.addIssue(this.promoContent)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                    }, e -> onDownloadError(e)));
        }
    }

    /**
     * Logs the failure both locally and remotely with the exception message, then asks the parent
     * to hide the promo area.
     */
    private void onDownloadError(Throwable e) throws Exception {
        LOGGER.warn("Cannot download promo: {}", e.getMessage(), e);
        RemoteLog.Companion.log(String.format(Locale.ENGLISH, "Cannot download promo: %s", e.getMessage()));
        hidePromo();
    }

    /**
     * Nothing is needed here, because onIssueStateChanged shows the promo when the install state
     * reaches COMPLETELY_INSTALLED.
     */
    public void onDownloadFinished() {
    }

    /**
     * Unlike a download error, a failed bundle load hides only this fragment's own view and does
     * not notify the parent PromoHost.
     */
    private void onLoadError(Throwable e) throws Exception {
        LOGGER.warn("Failed to load promo: {}", e.getMessage(), e);
        View promoView = getView();
        if (promoView != null) {
            // A failed load removes the promo from the layout.
            promoView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs for every emission before the isPresent filter, so an absent Optional resets
     * promoContent to null.
     */
    private void setPromoContent(Optional<PromoContent> promoContentOpt) throws Exception {
        this.promoContent = promoContentOpt.orNull();
    }

    /**
     * Called only after the isPresent filter, so get always finds a value. It takes the first
     * state emitted for this id and version; an empty stream becomes an error, which hides the
     * promo.
     */
    private SingleSource<IssueState> loadPromoIssueState(Optional<PromoContent> promoContentOpt) throws Exception {
        KioskIssue issue = promoContentOpt.get();
        return this.issueManager.observeIssueState(issue.getContentId(), issue.getVersion()).firstOrError();
    }

    /**
     * NOT_INSTALLED starts a download. A partial or complete install that is still downloading
     * also goes through loadPromoWhenConnected, while one that is not downloading is shown at
     * once. For example, PARTIALLY_INSTALLED with isDownloading false loads and shows the bundle
     * without any download.
     */
    private void onInstallStateChanged(IssueState state) throws Exception {
        IssueInstallState installState = state.getInstallState();
        boolean isDownloading = state.isDownloading();
        switch (installState) {
            case NOT_INSTALLED:
                loadPromoWhenConnected();
                return;
            case PARTIALLY_INSTALLED:
            case COMPLETELY_INSTALLED:
                if (isDownloading) {
                    loadPromoWhenConnected();
                    return;
                } else {
                    showPromoContent();
                    return;
                }
            // Any other install state starts nothing and leaves the view INVISIBLE.
            default:
                return;
        }
    }

    /**
     * Shows the saved bundle without checking the install state again or downloading anything.
     */
    private void restoreFromBundle(Bundle savedInstanceState, Optional<PromoContent> promoContentOpt) throws Exception {
        this.promoContent = promoContentOpt.orNull();
        // Reads back the ContentBundle that onSaveInstanceState stored under the same key.
        showContent(savedInstanceState.getParcelable("STATE_PAGES"));
    }

    /**
     * The throwable is ignored; any restore failure simply hides the promo area.
     */
    private void onRestoreError(Throwable throwable) throws Exception {
        hidePromo();
    }

    /**
     * Needs promoContent to be set. It looks up the content info by the promo's content id, then
     * shows the loaded bundle or hides the view on error.
     */
    private void showPromoContent() {
        LOGGER.debug("showPromoContent");
        this.promoSubscription = new ContentBundleLoader().load(this.contentManager.getContentInfo(this.promoContent.getContentId()))
                // Install states arrive on the download threads; the bundle is read on its own.
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bundle -> showContent(bundle), throwable -> onLoadError(throwable));
    }

    /**
     * Showing and hiding the promo area is left to the parent fragment; if the parent does not
     * implement PromoHost, the call has no effect.
     */
    private void hidePromo() {
        Fragment parent = getParentFragment();
        if (parent instanceof PromoHost) {
            ((PromoHost) parent).hidePromo();
        }
    }

    private void showPromo() {
        Fragment parent = getParentFragment();
        if (parent instanceof PromoHost) {
            ((PromoHost) parent).showPromo();
        }
    }

    /**
     * Tracks the action only when the activity is a BookmarkOpener and has been asked to open the
     * URL; otherwise nothing is opened and nothing is tracked.
     */
    private void openInternalUrl(String url, boolean showTitleBar, boolean showAppLogo, boolean showStatusBar, boolean showControls) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BookmarkOpener) {
            ((BookmarkOpener) activity).openUrl(url, false, showTitleBar, showAppLogo, showStatusBar, showControls);
            reportAction(url);
        }
    }

    /**
     * As with openInternalUrl, the action is tracked only when the activity can host the web
     * fragment.
     */
    private void openEmbeddedWeb(String url, WebFragment fragment) {
        FragmentActivity activity = getActivity();
        if (activity instanceof WebFragmentHost) {
            ((WebFragmentHost) activity).showWebFragment(fragment);
            reportAction(url);
        }
    }

    // Relative links are resolved against the storytelling content.
    private String resolveUrl(Uri uri) {
        if (TextUtils.isEmpty(uri.getScheme())) {
            return UrlUtils.resolveRelativeUrl(this.storytellingContext, uri, true);
        }
        return uri.toString();
    }

    @Override
    public void onStorytellingAction(StorytellingAction action) {
        if (action instanceof STOpenUrlAction) {
            // This branch uses the kiosk context's URL manager, while artefact actions below use
            // the injected actionUrlManager; if the one needed is null, the action is dropped.
            ActionUrlManager contextActionUrlManager = this.kioskContext.getActionUrlManager();
            if (contextActionUrlManager != null) {
                Uri actionUri = Uri.parse(((STOpenUrlAction) action).getUrl());
                String url = resolveUrl(actionUri);
                if (contextActionUrlManager.handleActionUrl(url)) {
                    reportAction(url);
                } else {
                    LOGGER.warn("Unhandled action uri: {}", action);
                }
            }
        } else if (action instanceof STOpenWebUrlAction) {
            STOpenWebUrlAction openWebAction = (STOpenWebUrlAction) action;
            String url = openWebAction.getUrl();
            // MODAL_OR_PURPLE opens the page inside the app, either as an embedded WebFragment or
            // through openInternalUrl; URL hands the page to the external browser.
            switch (openWebAction.getTarget()) {
                case MODAL_OR_PURPLE:
                    // The EMBEDDED mode chooses the embedded WebFragment; every other mode goes
                    // through openInternalUrl.
                    boolean isEmbeddedMode = openWebAction.getMode() == STOpenWebUrlAction.Mode.EMBEDDED;
                    boolean showTitleBar = openWebAction.isShowTitleBar();
                    // The title bar forces the status bar on for web links; file links below
                    // keep the two flags separate.
                    boolean showStatusBar = showTitleBar || openWebAction.isShowStatusBar();
                    boolean showControls = openWebAction.isShowNavigation();
                    boolean showAppLogo = openWebAction.isShowAppLogo();
                    if (isEmbeddedMode) {
                        openEmbeddedWeb(url, WebFragment.newInstance(url, null, showTitleBar, showAppLogo, showStatusBar, showControls, false));
                        return;
                    } else {
                        openInternalUrl(url, showTitleBar, showAppLogo, showStatusBar, showControls);
                        return;
                    }
                // The URL is tracked right after it is handed to the browser, without checking the
                // outcome.
                case URL:
                    BrowserUtils.openExternally(getActivity(), url);
                    reportAction(url);
                    return;
                default:
                    return;
            }
        } else if (action instanceof STOpenArtefactAction) {
            STOpenArtefactAction openIssueAction = (STOpenArtefactAction) action;
            // The artefact's action URL is passed on as given, without relative resolution.
            if (this.actionUrlManager != null) {
                String url = openIssueAction.getActionUrl();
                if (this.actionUrlManager.handleActionUrl(url)) {
                    reportAction(url);
                } else {
                    LOGGER.warn("Action url was not handled: {}", url);
                }
            }
        } else if (action instanceof STOpenFileAction) {
            STOpenFileAction openFileAction = (STOpenFileAction) action;
            // The file URL is resolved first. If the result still has no scheme, it is turned into
            // a provider URI inside the promo's own files, so that other components can read it.
            String href = resolveUrl(Uri.parse(openFileAction.getUrl()));
            Uri fileUri = Uri.parse(href);
            if (TextUtils.isEmpty(fileUri.getScheme())) {
                // Leading slashes are trimmed so the path is relative to the promo's files; for
                // example, /media/doc.pdf becomes media/doc.pdf and is looked up under the promo's
                // id.
                fileUri = IssueFileProvider.Companion.getUri(getContext(), this.promoContent.getId(), kotlin.text.StringsKt.trimStart(href, '/'));
            }
            switch (openFileAction.getTarget()) {
                case MODAL_OR_PURPLE:
                    boolean isEmbeddedMode = openFileAction.getMode() == STOpenFileAction.Mode.EMBEDDED;
                    boolean showTitleBar = openFileAction.isShowTitleBar();
                    boolean showStatusBar = openFileAction.isShowStatusBar();
                    boolean showControls = openFileAction.isShowNavigation();
                    boolean showAppLogo = openFileAction.isShowAppLogo();
                    if (isEmbeddedMode) {
                        // The embedded fragment loads the file's URI, as tracking reports it.
                        openEmbeddedWeb(fileUri.toString(), WebFragment.newInstance(fileUri.toString(), null, showTitleBar, showAppLogo, showStatusBar, showControls, false));
                        return;
                    }
                    openInternalUrl(fileUri.toString(), showTitleBar, showAppLogo, showStatusBar, showControls);
                    return;
                // Hands the URI to another app and grants it read permission. If no app can view
                // it, the error is only logged and nothing is tracked.
                case FILE:
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException e) {
                        LOGGER.warn("Could not open url externally: {}", e.getMessage(), e);
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Public entry point that hides the promo area through the parent, in the same way as a
     * download error does.
     */
    public void hideContent() {
        hidePromo();
    }

    /**
     * Does nothing; the promo becomes visible through showContent(ContentBundle) once a bundle has
     * been loaded.
     */
    public void showContent() {
    }

    public void setLoading(boolean loading) {
    }

    public void onBackPressed() {
    }

    /**
     * The promo's one embedded page needs nothing when it is attached or comes into view.
     */
    @Override
    public void onPageFragmentAttached(StorytellingPageFragment fragment) {
    }

    @Override
    public void onPageFragmentChanged(StorytellingPageFragment fragment) {
    }

    /**
     * Returns null; the promo supplies no screen configuration of its own.
     */
    @Override
    public ScreenConfig getScreenConfig() {
        return null;
    }

    /**
     * Stores the bundle even when the view is gone, so onSaveInstanceState can still save it. Only
     * the first content of the index is displayed, and an empty index leaves the view hidden.
     */
    private void showContent(ContentBundle loadedBundle) {
        this.contentBundle = loadedBundle;
        if (isViewAvailable()) {
            View promoView = getView();
            if (promoView != null) {
                List<Content> contentList = this.contentBundle.getIndex().getContents();
                if (!contentList.isEmpty()) {
                    promoView.setVisibility(View.VISIBLE);
                    Content firstContent = contentList.get(0);
                    StorytellingFragment.Arguments promoParamsBuilder = new StorytellingFragment.Arguments();
                    promoParamsBuilder.setContent(firstContent);
                    // Shown as a fixed, embedded page with the promo background colour, using the
                    // folder of the promo's content info so its relative files can be found.
                    promoParamsBuilder.setScrollable(false);
                    promoParamsBuilder.setEmbedded(true);
                    promoParamsBuilder.setFolder(this.contentManager.getContentInfo(this.promoContent.getContentId()).getFolder());
                    promoParamsBuilder.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), ColorIds.promoBackground));
                    // The child fragment manager ties the storytelling page to this fragment, and
                    // replacing keeps only one page in promoContainer.
                    FragmentUtils.replaceFragment(getChildFragmentManager(), this.storytellingFactory.create(promoParamsBuilder), ViewIds.promoContainer, false);
                    // The parent is told to show the promo area only after the page has been
                    // placed.
                    showPromo();
                }
            }
        }
    }

    /**
     * Without a tracking service in the kiosk context, the action goes unrecorded.
     */
    private void reportAction(String url) {
        KioskTrackingService trackingService = this.kioskContext.getTrackingService();
        if (trackingService != null) {
            trackingService.trackEvent(new PromoActionEvent(url));
        }
    }

    /**
     * Saves a bundle only if one has been loaded; without STATE_PAGES, a recreated view takes the
     * fresh-start path in onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ContentBundle currentBundle = this.contentBundle;
        if (currentBundle != null) {
            outState.putParcelable("STATE_PAGES", currentBundle);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // INVISIBLE until the promo content has been loaded
        view.setVisibility(View.INVISIBLE);
        // A fresh start loads the content, keeps only a present value, checks its install state
        // off the main thread, and handles that state on the main thread; an error hides the promo.
        if (savedInstanceState == null || !savedInstanceState.containsKey("STATE_PAGES")) {
            this.disposables.add(this.promoRepository.getPromoContent()
                    .doOnNext(it -> setPromoContent(it))
                    .filter(it -> it.isPresent())
                    .flatMapSingle(it -> loadPromoIssueState(it))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(state -> onInstallStateChanged(state), throwable -> hidePromo()));
            return;
        }
        // The restore path passes each Optional from the repository to restoreFromBundle, which
        // does no install check and no download.
        Disposable restoreDisposable = this.promoRepository.getPromoContent()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(it -> restoreFromBundle(savedInstanceState, it),
                        throwable -> onRestoreError(throwable),
                        () -> hidePromo());
        this.disposables.add(restoreDisposable);
    }

    /**
     * Implemented by the parent fragment that holds the promo area, which decides how that area is
     * shown or hidden.
     */
    public interface PromoHost {
        void hidePromo();

        void showPromo();
    }

    /**
     * Runs the cleanup only when injection has filled issueManager, and removes both listener
     * registrations before disposing the bundle load.
     */
    @Override
    public void onDestroy() {
        LOGGER.debug("onDestroy");
        IssueContentManager issueContentManager = this.issueManager;
        if (issueContentManager != null) {
            // Stops any download still running for this promo, or still waiting for a connection,
            // when the fragment is destroyed.
            issueContentManager.cancelDownload(this.promoContent, true);
            this.issueManager.removeIssueStateListener(this);
            this.connectivityMonitor.removeListener(this);
        }
        Disposable subscription = this.promoSubscription;
        if (subscription != null) {
            // Disposed here rather than in onViewDestroyed, so a bundle load may finish after the
            // view is gone; showContent then only stores the bundle.
            subscription.dispose();
            this.promoSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public void onIssueStateChanged(String contentId, IssueState oldState, IssueState newState) {
        LOGGER.info("onIssueStateChanged[contentId={}, oldState={}, newState={}]", contentId, oldState, newState);
        if (contentId.equals(this.promoContent.getContentId())) {
            if (newState.getInstallState() == IssueInstallState.COMPLETELY_INSTALLED) {
                showPromoContent();
            } else if (newState.getDownloadState() == IssueDownloadState.FAILED) {
                hidePromo();
            }
        }
    }

    @Override
    public void onConnected(NetworkType networkType) {
        LOGGER.debug("onConnected");
        if (this.connectivityMonitor.isConnected()) {
            this.connectivityMonitor.removeListener(this);
            downloadPromo();
        }
    }

    /**
     * Losing the connection changes nothing: a waiting download still waits for onConnected.
     */
    @Override
    public void onDisconnected() {
    }
}

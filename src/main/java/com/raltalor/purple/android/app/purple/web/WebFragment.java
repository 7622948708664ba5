/*
 * Hosts a WebView inside a fragment and configures it entirely from the argument Bundle built by
 * the two factory methods. onViewCreated reads those flags, builds and wires the web view in
 * setUpWebView, then restores saved history or loads the initial URL and sets up the progress bar
 * and toolbar. The lifecycle callbacks forward start, stop, pause and resume to the web view, and
 * connectivity events switch its cache mode between network-first and cache-first.
 * PageWebViewClient replaces a failed main-frame page with about:blank and shows an error dialog,
 * and that dialog's result walks history back past the blank entry. WebChromeHandler drives the
 * progress bar, the title, fullscreen custom views and JavaScript dialogs, which are answered
 * through child-fragment results; closing always goes through dismiss, which prefers a
 * BackListener over closeScreen.
 */
package com.raltalor.purple.android.app.purple.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.common.base.Preconditions;
import com.raltalor.purple.android.app.BookmarkOpener;
import com.raltalor.purple.android.app.ScreenConfig;
import com.raltalor.purple.android.app.WebFragmentContext;
import com.raltalor.purple.android.app.purple.ActivityComponent;
import com.raltalor.purple.android.app.purple.BaseFragment;
import com.raltalor.purple.android.app.purple.ColorResources;
import com.raltalor.purple.android.app.purple.LayoutIds;
import com.raltalor.purple.android.app.purple.MenuResources;
import com.raltalor.purple.android.app.purple.ViewIds;
import com.raltalor.purple.android.app.purple.web.javascript.MetadataJavaScriptInterface;
import com.raltalor.purple.android.commons.connectivity.ConnectivityListener;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.commons.connectivity.NetworkType;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.utils.ToolbarProvider;
import com.raltalor.purple.android.utils.graphics.TintUtils;
import com.raltalor.purple.android.utils.web.BrowserUtils;
import com.raltalor.purple.android.utils.web.UriUtils;

import java.io.File;
import java.util.UUID;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own toolbar click handler, key listener for the web view and root view, receiver of
 * error-dialog results, and connectivity listener while started.
 */
public class WebFragment extends BaseFragment implements ToolbarProvider, Toolbar.OnMenuItemClickListener, View.OnKeyListener, DialogResultListener, ConnectivityListener {

    private static final Logger logger = LoggerFactory.getLogger(WebFragment.class);

    /**
     * When set, dismiss calls this instead of closing the screen, so an embedding host decides
     * what leaving the page means.
     */
    public interface BackListener {
        void onBack();
    }

    /**
     * Injected through injectDependencies; its file store resolves storage URIs in handleDownload,
     * and it is also handed to the web view.
     */
    @Inject
    KioskContext kioskContext;

    /**
     * Registered in onStart and removed in onStop, so cache-mode switches happen only while the
     * fragment is started.
     */
    @Inject
    ConnectivityMonitor connectivityMonitor;

    /**
     * Parent for the web view created in code; nulled in clearViewReferences so the fragment holds
     * no view after teardown.
     */
    private ViewGroup container;

    private Toolbar toolbar;

    /**
     * Package-private so WebChromeHandler can update it; it is visible only when controls are
     * shown.
     */
    ProgressBar progressBar;

    /**
     * Created in setUpWebView and set back to null by destroyWebView, which is why most callbacks
     * check it for null first.
     */
    private PurpleWebView webView;

    /**
     * This and the following flags are read from the arguments in onViewCreated, so they are all
     * false until then; when this one is false, updateToolbarMenu hides the open-external item.
     */
    private boolean allowOpenExternal;

    /**
     * When false, onResume hides the action bar; the value is also passed to the web view
     * configuration and to ScreenConfig.
     */
    private boolean showTitleBar;

    /**
     * Package-private because WebChromeHandler reads it; when true, page titles are never pushed,
     * and getScreenConfig shows branding with a null title.
     */
    boolean showAppLogo;

    private boolean showStatusBar;

    /**
     * Gates both the toolbar menu in updateToolbarMenu and the progress bar visibility.
     */
    private boolean showControls;

    /**
     * Selects DisplayMode.MODAL for the web view instead of EMBEDDED, and turns on the back button
     * in getScreenConfig.
     */
    private boolean disableAppMenu;

    private BackListener backListener;

    /**
     * Title from the arguments; WebChromeHandler receives it as its fixed title, and a non-empty
     * value stops page titles from replacing it.
     */
    private String title;

    /**
     * Kept so a fullscreen custom view can be hidden during teardown; it is set to null once that
     * is done.
     */
    private WebChromeHandler chromeHandler;

    static {
        // Runs once when the class loads, which is before setUpWebView creates any web view here,
        // so file-scheme pages can store cookies.
        CookieManager.setAcceptFileSchemeCookies(true);
    }

    /**
     * Casts the host to AppCompatActivity, so any other host throws ClassCastException; the result
     * is null when the activity has no support action bar.
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Does nothing unless controls are shown. Otherwise it rebuilds the menu from scratch on each
     * call, tints every icon, registers this fragment as the click handler and sets the background
     * color. It is called again on configuration changes.
     */
    private void updateToolbarMenu() {
        if (showControls) {
            final Menu menu = this.toolbar.getMenu();
            // inflateMenu adds items to the existing menu, so without clearing it first a second
            // call would duplicate every action.
            menu.clear();
            this.toolbar.inflateMenu(MenuResources.web_controls);
            this.toolbar.setVisibility(View.VISIBLE);
            final int size = menu.size();
            for (int i = 0; i < size; i++) {
                final MenuItem item = menu.getItem(i);
                final Drawable drawable = item.getIcon();
                TintUtils.tintIcon(getContext(), drawable, ColorResources.toolbar_icon);
            }
            toolbar.setOnMenuItemClickListener(this);
            final int bgColor = TintUtils.applyAlpha(ContextCompat.getColor(getContext(), ColorResources.toolbar_background), 1.0f);
            this.toolbar.setBackgroundColor(bgColor);
            // The item is looked up and checked for null rather than assumed, then only hidden;
            // the menu resource itself stays unchanged.
            if (!allowOpenExternal) {
                final MenuItem menuItem = menu.findItem(ViewIds.action_open_external);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }
        }
    }

    /**
     * Needs container to be set and the flags and title already read, which onViewCreated
     * guarantees by calling this only after both. The clients receive this fragment, so their
     * callbacks reach the fragment's fields directly.
     */
    private void setUpWebView() {
        webView = new PurpleWebView(getContext());

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // setAcceptThirdPartyCookies exists only from Lollipop on; older versions keep just the
        // global accept setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setOnKeyListener(this);
        webView.setKioskContext(kioskContext);
        webView.addListener(this);
        // A disabled app menu maps to MODAL; in every other case the view is EMBEDDED.
        webView.configure(
                disableAppMenu ? DisplayMode.MODAL : DisplayMode.EMBEDDED,
                showTitleBar,
                showControls,
                showStatusBar);
        // The handler is created with the fixed title, which it compares against in
        // onReceivedTitle.
        chromeHandler = new WebChromeHandler(this, this.title);
        webView.setWebChromeClient(chromeHandler);
        webView.setWebViewClient(new PageWebViewClient(this));
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                handleDownload(url, userAgent, contentDisposition, mimeType, contentLength));
        // Enables requests for new windows from page scripts instead of loading them in place.
        webView.getSettings().setSupportMultipleWindows(true);
        // Sets the starting cache mode from the current connectivity; later changes arrive through
        // onConnected and onDisconnected.
        updateCacheMode(connectivityMonitor.isConnected());

        final Bundle args = getArguments();
        // Both factory methods always store a context, so a fragment built any other way fails
        // here with a NullPointerException.
        final WebFragmentContext webFragmentContext = args.getParcelable("ARG_WEB_FRAGMENT_CONTEXT");
        final MetadataJavaScriptInterface metadataJavaScriptInterface = webView.getMetadataJavaScriptInterface();
        final Bundle bundle = webFragmentContext.getMetadata();
        // Each metadata entry is copied into the JavaScript interface through Bundle.getString, so
        // an entry whose value is not a String arrives as null.
        for (String key : bundle.keySet()) {
            metadataJavaScriptInterface.putMetadata(key, bundle.getString(key));
        }
    }

    /**
     * Storage and file URIs that point at an existing regular file are turned into content URIs
     * through FileProvider, using the authority package name plus ".contentprovider" (for package
     * a.b that gives a.b.contentprovider). Every URL, converted or not, then opens in a Custom Tab
     * with sharing enabled. Afterwards, if the web view has neither an original URL nor back
     * history, it has no page to return to, so the fragment closes.
     */
    private void handleDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            final Activity activity = getActivity();

            if (activity != null) {
                Uri uri = Uri.parse(url);
                if (UriUtils.isStorageUri(uri) || UriUtils.isFileUri(uri)) {
                    final File file;
                    if (UriUtils.isStorageUri(uri)) {
                        file = kioskContext.getFileStore().getFile(uri.getPath());
                    } else if (UriUtils.isFileUri(uri)) {
                        file = new File(uri.getPath());
                    } else {
                        file = null;
                    }
                    // A path that is missing or names a directory keeps its original URI, and that
                    // URI is still handed to the Custom Tab.
                    if (file != null && file.exists() && file.isFile()) {
                        uri = FileProvider.getUriForFile(activity,
                                String.format("%s.contentprovider", activity.getPackageName()), file);
                    }
                }
                logger.debug("Open external url in chrome tab: {}", uri);
                BrowserUtils.openInCustomTab(activity, uri.toString(), CustomTabsIntent.SHARE_STATE_ON);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the check for whether to close the fragment
            // still runs.
            logger.warn("Could not open url {}: {}", url, e.getMessage(), e);
        }
        // can we switch back to the original state?
        if (webView.getOriginalUrl() != null || webView.canGoBack()) {
            return;
        }
        // we cannot go back, so exit the current section
        close();
    }

    /**
     * Undoes the about:blank entry that loadErrorPage pushes. It scans history down from the
     * current entry, and on reaching about:blank it looks at the entry just before it. Example:
     * history [A, B, about:blank] at index 2 with failing URL B; index becomes 1, that entry is B,
     * so goBackOrForward(-2) lands on A. With [B, about:blank], the failing entry is at index 0,
     * so the fragment is dismissed instead.
     */
    private void navigateBackPastBlank(final PurpleWebView webView, final String failingUrl) {
        final WebBackForwardList history = webView.copyBackForwardList();
        final int startIndex = history.getCurrentIndex();
        // At the first entry there is nothing to go back to, so the fragment leaves instead.
        if (startIndex == 0) {
            dismiss();
            return;
        }
        // The loop stops at index 1, so the index-- inside it never goes below 0.
        for (int index = startIndex; index > 0; index--) {
            // Fails with a NullPointerException if the list returns no item for an index.
            final WebHistoryItem item = Preconditions.checkNotNull(history.getItemAtIndex(index));
            final String url = item.getUrl();
            if (url.equals("about:blank")) {
                index--;
                final WebHistoryItem historyItem = history.getItemAtIndex(index);
                if (historyItem.getUrl().equals(failingUrl)) {
                    if (index == 0) {
                        dismiss();
                        return;
                    }
                    webView.goBackOrForward(-2);
                } else {
                    webView.goBackOrForward(-1);
                }
                break;
            }
        }
    }

    /**
     * Goes through dismiss, so a registered BackListener still wins over closing the screen.
     */
    @Override
    public void close() {
        this.dismiss();
    }

    /**
     * Hides any fullscreen custom view while the activity and handler still exist, then destroys
     * the web view, then drops the view references.
     */
    @Override
    protected void clearViewReferences() {
        super.clearViewReferences();
        hideCustomView();
        destroyWebView();
        // don't leak the view
        this.container = null;
        this.toolbar = null;
        this.progressBar = null;
    }

    /**
     * Saves web view history into the same Bundle that onViewCreated later passes to restoreState.
     */
    @Override
    protected void onSaveState(final Bundle outState) {
        super.onSaveState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void injectDependencies(final ActivityComponent component) {
        component.inject(this);
    }

    /**
     * The BackListener takes priority when one is set; closeScreen is used only when none is
     * registered.
     */
    public void dismiss() {
        boolean handled = false;
        if (backListener != null) {
            backListener.onBack();
            handled = true;
        }
        if (!handled) {
            this.closeScreen();
        }
    }

    /**
     * Only ErrorDialogFragment results are acted on, and the result code is ignored: any outcome
     * navigates back past the blank error page using the dialog's URL.
     */
    @Override
    public void onDialogResult(final DialogFragment dialog, final int result) {
        if (dialog instanceof ErrorDialogFragment) {
            final ErrorDialogFragment fragment = (ErrorDialogFragment) dialog;
            navigateBackPastBlank(webView, fragment.getUrl());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void setBackListener(final BackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * Activities that are BookmarkOpener receive the title themselves; any other activity gets it
     * on the support action bar, which must then exist.
     */
    public void setTitle(final String title) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof BookmarkOpener) {
            ((BookmarkOpener) activity).updateTitle(title);
        } else {
            getActionBar().setTitle(title);
        }
    }

    /**
     * Switches to cache-first loading so pages can still be served from the cache while offline.
     */
    @Override
    public void onDisconnected() {
        updateCacheMode(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attach because the fragment manager adds the returned view to its
        // container itself.
        return inflater.inflate(LayoutIds.fragment_web, container, false);
    }

    /**
     * Builds its values from the flags read in onViewCreated. Showing the app logo means branding
     * on and a null title; hiding it means branding off and the stored title.
     */
    @Override
    public ScreenConfig getScreenConfig() {
        final boolean isTablet = false;
        final boolean showBackButton = disableAppMenu;
        // if set, the title is shown but app logo is hidden
        final boolean showTitle = !showAppLogo;
        final String title = showTitle ? this.title : null;
        // if set, app logo/title is shown
        final boolean showPurpleBranding = showAppLogo;
        final boolean showToolbar = true;
        return new ScreenConfig(
                showTitleBar,
                isTablet,
                showBackButton,
                title,
                showPurpleBranding,
                showToolbar,
                showStatusBar,
                false);
    }

    @Override
    public void onPause() {
        // Undoes the ADJUST_RESIZE set in onResume so other screens get the default soft input
        // behavior.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        if (webView != null) {
            webView.pause();
        }

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Invalidates the activity menu and rebuilds this fragment's own toolbar menu so both
        // reflect the new configuration.
        super.onConfigurationChanged(newConfig);
        getActivity().invalidateOptionsMenu();
        updateToolbarMenu();
    }

    /**
     * Handles only the back key on ACTION_UP, and only when the web view has history; in every
     * other case it returns false, so the key falls through to the host's normal back handling.
     */
    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        if (webView != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // The home item goes through dismiss, so it follows the same BackListener-first path as
        // close.
        final int itemId = item.getItemId();
        if (ViewIds.action_open_external == itemId) {
            final String url = webView.getUrl();
            BrowserUtils.openExternally(getActivity(), url);
            return true;
        } else if (ViewIds.action_forward == itemId) {
            webView.goForward();
            return true;
        } else if (ViewIds.action_back == itemId) {
            webView.goBack();
            return true;
        } else if (ViewIds.action_reload == itemId) {
            webView.reload();
            return true;
        } else if (android.R.id.home == itemId) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onConnected(final NetworkType type) {
        // Returns to the default cache mode, which loads from the network again.
        updateCacheMode(true);
    }

    @Override
    public void onResume() {
        // Paired with onPause: the action bar is hidden here each time, and the soft input mode
        // switches to resizing so the keyboard shrinks the web view instead of covering it.
        super.onResume();
        // hide the action bar if the title bar is not to be shown
        if (!showTitleBar) {
            getActionBar().hide();
        }
        if (webView != null) {
            webView.resume();
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStart() {
        // Paired with onStop, so the connectivity listener is registered exactly while the
        // fragment is started.
        super.onStart();
        if (webView != null) {
            webView.start();
        }
        connectivityMonitor.addListener(this);
    }

    @Override
    public void onStop() {
        // Unregisters first so no cache-mode change arrives while the web view is stopping.
        connectivityMonitor.removeListener(this);
        if (webView != null) {
            webView.stop();
        }
        // attempt to stop audio elements by executing some js
        if (webView != null) {
            // Only audio elements present in the document at this moment are paused.
            webView.evaluateScript("document.querySelectorAll('audio').forEach(function(element) { element.pause(); });");
        }
        super.onStop();
    }

    /**
     * The order matters: views are looked up, then flags are read, then setUpWebView runs, which
     * needs both. History restore or the initial load comes after the web view exists, and the
     * toolbar is set up last because it depends on showControls.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Making the root focusable in touch mode and requesting focus lets the back key reach
        // onKey before the web view has focus.
        view.setOnKeyListener(this);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        this.toolbar = view.findViewById(ViewIds.toolbar);
        this.container = view.findViewById(ViewIds.web_view_container);
        this.progressBar = view.findViewById(ViewIds.progress_bar);

        final Bundle arguments = getArguments();
        this.showTitleBar = arguments.getBoolean("ARG_SHOW_TITLE_BAR");
        this.showAppLogo = arguments.getBoolean("ARG_SHOW_APP_LOGO");
        this.showStatusBar = arguments.getBoolean("ARG_SHOW_STATUS_BAR");
        this.showControls = arguments.getBoolean("ARG_SHOW_CONTROLS");
        this.allowOpenExternal = arguments.getBoolean("ARG_ALLOW_OPEN_EXTERNAL");
        this.disableAppMenu = arguments.getBoolean("ARG_DISABLE_APP_MENU");
        final String url = arguments.getString("url");
        this.title = arguments.getString("ARG_TITLE");
        setUpWebView();
        // The URL from the arguments is loaded only when there was no saved state or nothing could
        // be restored from it, so recreation keeps the user's history.
        final WebBackForwardList history = webView.restoreState(savedInstanceState);
        if (savedInstanceState == null || history == null) {
            webView.loadUrl(url);
        }

        final Context progressBarContext = progressBar.getContext();
        final Drawable progressDrawable = progressBar.getProgressDrawable();
        if (progressDrawable != null) {
            // mutate gives this progress bar its own drawable state, so the tint does not spread
            // to other users of the same drawable.
            final Drawable progressColorDrawable = TintUtils.tintDrawable(progressBarContext, progressDrawable.mutate(), ColorResources.progress_tint, PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(progressColorDrawable);
        }

        // Progress is still reported by WebChromeHandler when this is GONE; it is simply not
        // visible.
        progressBar.setVisibility(showControls ? View.VISIBLE : View.GONE);

        updateToolbarMenu();
    }

    /**
     * Runs the handler's hide logic, which returns early when no custom view is shown, and then
     * drops the handler.
     */
    private void hideCustomView() {
        if (chromeHandler != null) {
            chromeHandler.onHideCustomView();
            chromeHandler = null;
        }
    }

    /**
     * Loading about:blank stops the current page before teardown. Plain clients replace this
     * fragment's clients so no late callback reaches a fragment whose views are gone. Setting the
     * field to null makes later lifecycle calls skip the web view.
     */
    private void destroyWebView() {
        if (webView != null) {
            webView.loadUrl("about:blank");
            // detach clients and listener before destroying
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient());
            webView.removeListener(this);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Does nothing without a web view. LOAD_DEFAULT follows normal HTTP caching, while
     * LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, before trying the
     * network.
     */
    private void updateCacheMode(final boolean online) {
        if (webView != null) {
            webView.getSettings().setCacheMode(online ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    /**
     * Shorthand that leaves the app menu enabled and passes an empty WebFragmentContext, so no
     * metadata reaches the page.
     */
    public static WebFragment newInstance(final String url, final String title, final boolean showTitleBar, final boolean showAppLogo, final boolean showStatusBar, final boolean showControls, final boolean allowOpenExternal) {
        return newInstanceWithContext(url, title, showTitleBar, showAppLogo, showStatusBar, showControls, allowOpenExternal, false, new WebFragmentContext());
    }

    /**
     * All values travel in the fragment arguments, which the system keeps across recreation; the
     * key strings must match those read in onViewCreated and setUpWebView.
     */
    public static WebFragment newInstanceWithContext(final String url, final String title, final boolean showTitleBar, final boolean showAppLogo, final boolean showStatusBar, final boolean showControls, final boolean allowOpenExternal, final boolean disableAppMenu, final WebFragmentContext webFragmentContext) {
        final WebFragment fragment = new WebFragment();
        final Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("ARG_TITLE", title);
        args.putBoolean("ARG_SHOW_TITLE_BAR", showTitleBar);
        args.putBoolean("ARG_SHOW_STATUS_BAR", showStatusBar);
        args.putBoolean("ARG_SHOW_APP_LOGO", showAppLogo);
        args.putBoolean("ARG_SHOW_CONTROLS", showControls);
        args.putBoolean("ARG_ALLOW_OPEN_EXTERNAL", allowOpenExternal);
        args.putBoolean("ARG_DISABLE_APP_MENU", disableAppMenu);
        args.putParcelable("ARG_WEB_FRAGMENT_CONTEXT", webFragmentContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static, with an explicit fragment field, so the client's reference to the fragment is
     * visible and the client can be swapped out in destroyWebView.
     */
    private static class PageWebViewClient extends WebViewClient {

        private static final Logger logger = LoggerFactory.getLogger(PageWebViewClient.class);

        private final WebFragment fragment;

        PageWebViewClient(final WebFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Loads about:blank, which is the history entry navigateBackPastBlank later skips, then
         * shows the error dialog under the child fragment manager. When state is already saved,
         * showing it would throw IllegalStateException, so only the blank page remains.
         */
        private void loadErrorPage(final WebView view, final String failingUrl) {
            // clear the failed page
            view.loadUrl("about:blank");
            final FragmentManager fm = fragment.getChildFragmentManager();
            if (!fm.isStateSaved()) {
                final ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(failingUrl);
                fragment.show(fm, ErrorDialogFragment.TAG);
            }
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            logger.debug("onReceivedError[view={}, request={} {}, error={} {}]",
                    view,
                    request.getMethod(), request.getUrl(),
                    error.getErrorCode(), error.getDescription());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (request.isForMainFrame()) {
                    final String url = request.getUrl().toString();
                    loadErrorPage(view, url);
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            logger.debug("onReceivedError[view={}, errorCode={}, description={}, failingUrl={}]",
                    view,
                    errorCode, description, failingUrl);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (failingUrl.equals(view.getUrl())) {
                    // request for main frame failed
                    loadErrorPage(view, failingUrl);
                }
            }
        }

        @Override
        public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
            logger.debug("onReceivedHttpError[request={}, errorResponse={}]",
                    request.getUrl(),
                    errorResponse.getReasonPhrase());
            if (request.isForMainFrame()) {
                final String url = request.getUrl().toString();
                loadErrorPage(view, url);
            }
        }

        /**
         * Any scheme other than HTTP, file, in-app or storage is handed to the system as an
         * ACTION_VIEW intent and reported as handled, so the web view never tries to load it. This
         * holds even when no app can open it; in that case the failure is only logged.
         */
        private boolean handleExternalUrl(final Uri uri) {
            if (!UriUtils.isHttpUri(uri) && !UriUtils.isFileUri(uri) && !UriUtils.isInAppUri(uri) && !UriUtils.isStorageUri(uri)) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    fragment.startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    // if the given intent can't be handled, just log it
                    logger.warn("Could not find activity for url: {}", intent, e);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleExternalUrl(Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleExternalUrl(request.getUrl());
        }
    }

    private static class WebChromeHandler extends WebChromeClient {

        private static final Logger logger = LoggerFactory.getLogger(WebChromeHandler.class);

        private final WebFragment fragment;

        private final String fixedTitle;

        private WebChromeClient.CustomViewCallback customViewCallback;

        private View customView;

        private FrameLayout customViewContainer;

        WebChromeHandler(final WebFragment fragment, final String fixedTitle) {
            this.fragment = fragment;
            this.fixedTitle = fixedTitle;
        }

        @Override
        public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
            // Maps each WebView console level to the matching logger level. Returning true marks
            // every message as handled.
            switch (consoleMessage.messageLevel()) {
                case TIP:
                case LOG:
                    logger.info("onConsoleMessage: {} [{}:{}]", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
                    break;
                case WARNING:
                    logger.warn("onConsoleMessage: {} [{}:{}]", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
                    break;
                case ERROR:
                    logger.error("onConsoleMessage: {} [{}:{}]", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
                    break;
                case DEBUG:
                    logger.debug("onConsoleMessage: {} [{}:{}]", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
                    break;
            }
            return true;
        }

        /**
         * Returns early when no custom view is shown, so callers can invoke it unconditionally.
         * Otherwise it removes the black container, restores visible system UI, clears both fields
         * and then tells WebView the view is gone through the stored callback.
         */
        @Override
        public void onHideCustomView() {
            if (customView == null) {
                return;
            }

            final Activity activity = fragment.getActivity();
            final ViewGroup decorView = activity.findViewById(android.R.id.content);

            decorView.removeView(customViewContainer);

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            customViewContainer = null;
            customView = null;
            customViewCallback.onCustomViewHidden();
        }

        /**
         * Any value below 100 makes the bar opaque again at once. At 100 the bar fades to
         * transparent over 1000 ms; for example, 40 leaves it at alpha 1, and 100 starts the fade.
         */
        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);
            fragment.progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                final ViewPropertyAnimatorCompat animator = ViewCompat.animate(fragment.progressBar);
                animator.alpha(0);
                animator.setDuration(1000);
                animator.start();
            } else {
                fragment.progressBar.setAlpha(1.0f);
            }
        }

        @Override
        public void onReceivedTitle(final WebView view, final String title) {
            super.onReceivedTitle(view, title);
            // ignore request if fragment is not added to the current activity right now
            if (!fragment.isAdded()) {
                return;
            }
            // skip title updates if the app logo should be shown
            if (fragment.showAppLogo) {
                return;
            }
            // skip for error pages
            if ("about:blank".equals(title)) {
                return;
            }
            // skip titles that merely repeat the url
            if (title.startsWith(view.getUrl())) {
                return;
            }
            // update title only if no fixed title was given
            if (TextUtils.isEmpty(this.fixedTitle)) {
                fragment.setTitle(title);
            }
        }

        /**
         * Any earlier custom view is hidden first, so at most one is attached. The new one is
         * wrapped in a black full-screen FrameLayout on top of the activity content with
         * fullscreen system UI, and the view and callback are stored for onHideCustomView.
         */
        @Override
        public void onShowCustomView(final View view, final CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            // if a view already exists then dismiss it
            onHideCustomView();

            final Activity activity = fragment.getActivity();
            final ViewGroup decorView = activity.findViewById(android.R.id.content);

            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            customViewContainer = new FrameLayout(activity);
            customViewContainer.setLayoutParams(layoutParams);
            customViewContainer.setBackgroundResource(android.R.color.black);
            customViewContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT);
            decorView.addView(customViewContainer, FrameLayout.LayoutParams.MATCH_PARENT);

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            customView = view;
            customViewCallback = callback;
        }

        /**
         * A random key ties this result listener to exactly one dialog. The listener is bound to
         * the fragment's lifecycle and confirms or cancels the pending JsResult. If state is
         * already saved, no dialog can be shown, so the alert is cancelled at once. Returning true
         * tells WebView that this handler answers the result.
         */
        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
            final String key = UUID.randomUUID().toString();
            final FragmentManager fmgr = fragment.getChildFragmentManager();
            if (!fmgr.isStateSaved()) {
                fmgr.setFragmentResultListener(key, fragment, (requestKey, bundle) -> {
                    if (key.equals(requestKey)) {
                        final boolean confirm = bundle.getBoolean("confirm");
                        if (confirm) {
                            // A true "confirm" entry completes the alert; a missing entry reads as
                            // false and cancels it.
                            result.confirm();
                        } else {
                            result.cancel();
                        }
                    }
                });
                final AlertDialogFragment fragment = AlertDialogFragment.newInstance(key, message);
                fragment.show(fmgr, key);
            } else {
                result.cancel();
            }
            return true;
        }

        /**
         * Works the same way as onJsAlert but shows a ConfirmDialogFragment, so the page's
         * confirm() receives true or false from the "confirm" entry.
         */
        @Override
        public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
            final String key = UUID.randomUUID().toString();
            final FragmentManager fmgr = fragment.getChildFragmentManager();
            if (!fmgr.isStateSaved()) {
                fmgr.setFragmentResultListener(key, fragment, (requestKey, bundle) -> {
                    if (key.equals(requestKey)) {
                        final boolean confirm = bundle.getBoolean("confirm");
                        if (confirm) {
                            result.confirm();
                        } else {
                            result.cancel();
                        }
                    }
                });
                final ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(key, message);
                fragment.show(fmgr, key);
            } else {
                result.cancel();
            }
            return true;
        }

        /**
         * Works like the alert and confirm handlers, but the dialog starts with the page's default
         * value. On confirm, the "value" string from the result bundle is returned to the page's
         * prompt().
         */
        @Override
        public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
            final String key = UUID.randomUUID().toString();
            final FragmentManager fmgr = fragment.getChildFragmentManager();
            if (!fmgr.isStateSaved()) {
                fmgr.setFragmentResultListener(key, fragment, (requestKey, bundle) -> {
                    if (key.equals(requestKey)) {
                        final boolean confirm = bundle.getBoolean("confirm");
                        if (confirm) {
                            final String value = bundle.getString("value");
                            result.confirm(value);
                        } else {
                            result.cancel();
                        }
                    }
                });
                final InputDialogFragment fragment = InputDialogFragment.newInstance(key, message, defaultValue);
                fragment.show(fmgr, key);
            } else {
                // With state already saved no dialog can appear, so the prompt is cancelled and
                // the page receives null.
                result.cancel();
            }
            return true;
        }
    }
}

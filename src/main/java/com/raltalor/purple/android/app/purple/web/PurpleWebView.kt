package com.raltalor.purple.android.app.purple.web

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.webkit.MimeTypeMap
import android.webkit.WebBackForwardList
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.AppResourcesManager
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.purple.AppComponentProvider
import com.raltalor.purple.android.app.purple.web.bookmark.BookmarkJavaScriptInterface
import com.raltalor.purple.android.app.purple.web.javascript.MetadataJavaScriptInterface
import com.raltalor.purple.android.app.purple.web.jsbridge.StorefrontJavaScriptInterface
import com.raltalor.purple.android.app.purple.web.store.StoreJavaScriptInterface
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.android.utils.ToolbarProvider
import com.raltalor.purple.android.utils.web.UriUtils
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CopyOnWriteArraySet
import javax.inject.Inject

/**
 * The app's web view. JavaScript and DOM storage are on; `resource://dynamic/<path>` URLs are
 * served from the app resources, `resource://bookmarks/<file>` from the bookmark thumbnails the
 * bookmark manager writes and `storage:<path>` URLs from the kiosk's files; action URLs
 * (purple:, pkapp:) go to the app's action URL manager instead of loading; the page reads the
 * screen's metadata through [MetadataJavaScriptInterface]. Whatever client a screen sets is wrapped
 * for this.
 */
class PurpleWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    @Inject
    lateinit var appResourcesManager: AppResourcesManager

    @Inject
    lateinit var appActionUrlManager: ActionUrlManager

    @Inject
    lateinit var connectivityMonitor: ConnectivityMonitor

    @Inject
    lateinit var bookmarkManager: BookmarkManager

    val metadataJavaScriptInterface = MetadataJavaScriptInterface()

    private var actionUrls: ActionUrlManager? = null

    private var kioskContext: KioskContext? = null

    private var displayMode = DisplayMode.EMBEDDED

    private val listeners = CopyOnWriteArraySet<ToolbarProvider>()

    /** The JavaScript bridges registered for the kiosk, stopped when the web view goes. */
    private val bridges = ArrayList<BaseJavascriptInterface>()

    /**
     * Injection comes first so bookmarkManager is set before the bookmarks bridge is built.
     */
    init {
        (context.applicationContext as AppComponentProvider).getAppComponent().activityComponent().inject(this)
        // The pages and bridges need JavaScript; DOM storage gives the pages localStorage.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(metadataJavaScriptInterface, MetadataJavaScriptInterface.NAME)
        addBridge(BookmarkJavaScriptInterface(this, bookmarkManager), BOOKMARKS_BRIDGE)
        // Goes through the override below, so even this default client is wrapped and the app's
        // URLs are served.
        webViewClient = WebViewClient()
    }

    /** The kiosk's pages reach its store as `_store` and its storefront (catalogue, downloads) as `_storefront`. */
    fun setKioskContext(kioskContext: KioskContext) {
        this.kioskContext = kioskContext
        // As with any addJavascriptInterface, bridges added here are seen by the page only after
        // the next load.
        addBridge(
            StoreJavaScriptInterface(this, kioskContext.getKioskPurchasesManager(), kioskContext.getSubscriptionCodesManager(), connectivityMonitor),
            STORE_BRIDGE
        )
        (kioskContext as? PurpleKioskContext)?.let {
            addBridge(
                StorefrontJavaScriptInterface(
                    this, it, it.kioskManager, it.purchaseManager, it.getIssueContentManager(), connectivityMonitor,
                    it.entitlementManager, it.storeRepository, it.catalogRepository
                ),
                STOREFRONT_BRIDGE
            )
        }
    }

    private fun addBridge(bridge: BaseJavascriptInterface, name: String) {
        // Kept so pause and destroy reach every bridge.
        bridges += bridge
        addJavascriptInterface(bridge, name)
    }

    override fun destroy() {
        // Bridges stop before the platform destroy, so their running calls and subscriptions end
        // with the view.
        bridges.forEach { it.onDestroy() }
        super.destroy()
    }

    /** Action URLs from the page go to this manager instead of the app's. */
    fun setActionUrlManager(actionUrlFilter: ActionUrlManager) {
        actionUrls = actionUrlFilter
    }

    /** Listeners are closed when, shown modal, the page has handed the app an action URL it took. */
    fun addListener(listener: ToolbarProvider) {
        listeners.add(listener)
    }

    fun removeListener(listener: ToolbarProvider) {
        listeners.remove(listener)
    }

    fun configure(displayMode: DisplayMode, showTitleBar: Boolean, showControls: Boolean, showStatusBar: Boolean) {
        this.displayMode = displayMode
    }

    fun pause() {
        onPause()
        // Bridges are told after the web view itself pauses.
        bridges.forEach { it.onPause() }
    }

    fun resume() = onResume()

    fun start() = resumeTimers()

    fun stop() = pauseTimers()

    fun evaluateScript(script: String) = evaluateJavascript(script, null)

    /** No saved state restores nothing, as in the platform's WebView. */
    override fun restoreState(inState: Bundle?): WebBackForwardList? = inState?.let { super.restoreState(it) }

    override fun setWebViewClient(client: WebViewClient) {
        // Every client set is wrapped, so the app's URLs are handled before the screen's client
        // sees them.
        super.setWebViewClient(PageClient(client))
    }

    private fun handleActionUrl(uri: Uri): Boolean {
        // Other URLs return false so the screen's client decides.
        if (!UriUtils.isActionUri(uri)) {
            return false
        }
        // A screen's manager replaces the app's; the app's manager is not asked when it declines.
        val handled = (actionUrls ?: appActionUrlManager).handleActionUrl(uri.toString())
        if (handled && displayMode == DisplayMode.MODAL) {
            listeners.forEach { it.close() }
        }
        // Action URLs never load, even when no manager handled them.
        return true
    }

    private fun openInAppFile(uri: Uri): WebResourceResponse? {
        val file: File? = when {
            uri.scheme == "resource" && uri.authority == "dynamic" ->
                appResourcesManager.findResourceFile(uri.path.orEmpty().removePrefix("/"))
            uri.scheme == "resource" && uri.authority == "bookmarks" -> File(File(context.filesDir, "bookmarks"), uri.path.orEmpty())
            // Without a kiosk context, storage URLs get no file and fall through.
            UriUtils.isStorageUri(uri) -> kioskContext?.getFileStore()?.getFile(uri.path)
            else -> null
        }
        // A missing file or a directory falls through to the screen's client.
        if (file == null || !file.isFile) {
            return null
        }
        // file.extension has no dot, as the MIME map expects: "a.b.png" gives "png".
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
        // UTF-8 is declared for every type, binary files included.
        return WebResourceResponse(mimeType, "UTF-8", FileInputStream(file))
    }

    /** Serves the app's own URLs and hands action URLs on before the screen's client sees them. */
    private inner class PageClient(private val client: WebViewClient) : WebViewClient() {

        /**
         * An action URL stops here; the screen's client is asked only about other URLs.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            handleActionUrl(request.url) || client.shouldOverrideUrlLoading(view, request)

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            handleActionUrl(Uri.parse(url)) || client.shouldOverrideUrlLoading(view, url)

        /**
         * App files win; the screen's client sees only requests not served from them.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            openInAppFile(request.url) ?: client.shouldInterceptRequest(view, request)

        /**
         * Callbacks not overridden in this class never reach the screen's client.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = client.onPageStarted(view, url, favicon)

        override fun onPageFinished(view: WebView, url: String?) = client.onPageFinished(view, url)

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) =
            client.onReceivedError(view, request, error)

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) =
            client.onReceivedError(view, errorCode, description, failingUrl)

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) =
            client.onReceivedHttpError(view, request, errorResponse)
    }

    companion object {
        /** The name the kiosk's pages call the store bridge by. */
        const val STORE_BRIDGE = "_store"

        /** The name pages call the bookmarks bridge by. */
        const val BOOKMARKS_BRIDGE = "_bookmarks"

        /** The name the kiosk's pages call the storefront bridge by. */
        const val STOREFRONT_BRIDGE = "_storefront"
    }
}

/*
 * Shows one kiosk issue as a card and turns a controller's display calls into view changes and
 * navigation. bind builds a KioskIssueInfoViewController from the application's
 * PurpleKioskContext, with this view as its display target. Button and cover clicks go straight to
 * that controller, which calls back through the IssueInfoView methods to set texts, buttons,
 * progress and badges, or to open screens. The bound fragment and kiosk context are kept in fields
 * so navigation and dialogs can reach the activity; after release they are null and those methods
 * do nothing. Pause and resume reach the controller only while the card is registered as a
 * lifecycle observer.
 */
package com.raltalor.purple.android.kiosk.purple

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.raltalor.purple.android.GlideApp
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.purple.LayoutIds
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.StyleResources
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.KioskApp
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kiosk.purple.preview.KioskIssuePreviewFragment

/**
 * The kiosk's issue info card: cover, title, description and the buy/download/open button of one
 * issue, driven by a [KioskIssueInfoViewController] that [bind] makes for the issue. It follows the
 * lifecycle of the fragment it is bound in (pause/resume) and is released with the fragment's view.
 */
class KioskIssueInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), IssueInfoView, LifecycleEventObserver {

    /**
     * The child views are found once in init, and each setter below writes one of them directly.
     */
    private val coverView: ImageView
    private val badgeView: TextView
    private val titleView: TextView
    private val subtitleView: TextView
    private val descriptionView: TextView
    private val statusView: TextView
    private val progressView: ProgressBar
    private val controlButton: Button
    private val secondaryButton: Button
    private val subscriptionBanner: TextView

    /**
     * Set by bind and cleared by release; cover loading, purchases and error dialogs return
     * without acting while it is null.
     */
    private var fragment: Fragment? = null
    /**
     * Taken from the application in bind; every navigation method goes through it and does nothing
     * while it is null.
     */
    private var kioskContext: PurpleKioskContext? = null
    /**
     * One controller per bound issue; bind destroys the previous one before making the next, so
     * the former issue's controller no longer drives this card.
     */
    private var controller: KioskIssueInfoViewController? = null

    init {
        orientation = VERTICAL
        // Inflating with attachToRoot true puts the layout's views inside this card, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(LayoutIds.issueInfoView, this, true)
        coverView = findViewById(ViewIds.scaled)
        badgeView = findViewById(ViewIds.badge)
        titleView = findViewById(ViewIds.title)
        subtitleView = findViewById(ViewIds.subtitle)
        descriptionView = findViewById(ViewIds.description)
        statusView = findViewById(ViewIds.status)
        progressView = findViewById(ViewIds.progress)
        controlButton = findViewById(ViewIds.button)
        secondaryButton = findViewById(ViewIds.secondary_button)
        subscriptionBanner = findViewById(ViewIds.subscription_banner)
        // Fixed texts are set once here; afterwards this class changes only the status text's
        // visibility, never its text.
        statusView.setText(StringResources.issue_status_incomplete)
        secondaryButton.setText(StringResources.issue_download_toggle)
        subscriptionBanner.setText(StringResources.issue_subscription_banner)
        // The listeners read the controller at click time, so clicks before bind or after release
        // are ignored and a rebind needs no new listeners.
        controlButton.setOnClickListener { controller?.onControlButtonClicked() }
        secondaryButton.setOnClickListener { controller?.onSecondaryButtonClicked() }
        coverView.setOnClickListener { controller?.showIssueDetails() }
    }

    /** Lays out cover and texts side by side (portrait, the card above a list) or one above the other. */
    fun setPortraitMode(portrait: Boolean) {
        // Changes the inner container's orientation; the card itself stays vertical.
        findViewById<LinearLayout>(ViewIds.container).orientation = if (portrait) HORIZONTAL else VERTICAL
    }

    /**
     * Shows the issue (an issue or its preview) in the given mode; a card bound before drops its
     * former issue first.
     */
    fun bind(issue: KioskIssue, fragment: Fragment, displayMode: IssueInfoView.DisplayMode) {
        controller?.destroy()
        this.fragment = fragment
        // requireActivity throws if the fragment is not attached, and the casts throw if the
        // application is not a KioskApp or its context not a PurpleKioskContext.
        val kioskContext = (fragment.requireActivity().application as KioskApp).kioskContext as PurpleKioskContext
        this.kioskContext = kioskContext
        // The tablet flag is smallestScreenWidthDp >= 600: a 411dp phone passes false, an 800dp
        // tablet true. The connectivity monitor is taken from its provider anew on each bind.
        controller = KioskIssueInfoViewController(
            this,
            issue,
            displayMode,
            resources.configuration.smallestScreenWidthDp >= 600,
            kioskContext,
            kioskContext.fragmentFactory,
            kioskContext.getSession(),
            kioskContext.kioskConfigurationManager,
            kioskContext.getIssueContentManager(),
            kioskContext.purchaseManager,
            kioskContext.requestUrlBuilder,
            kioskContext.connectivityMonitorProvider.get(),
            kioskContext.issueOpener
        ).also { it.bind() }
    }

    /** Drops the issue: its state and purchase updates are no longer followed. */
    fun release() {
        // Calling this again, or before any bind, only sets the fields to null once more.
        controller?.destroy()
        controller = null
        fragment = null
        kioskContext = null
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> controller?.resume()
            Lifecycle.Event.ON_PAUSE -> controller?.pause()
            // On destroy the card unregisters itself but keeps its controller; release is still
            // needed to destroy it.
            Lifecycle.Event.ON_DESTROY -> source.lifecycle.removeObserver(this)
            else -> Unit
        }
    }

    override fun getString(resId: Int): String = context.getString(resId)

    /**
     * The resources pick the plural form for quantity; formatArgs are spread into the format
     * string.
     */
    override fun getQuantityString(resId: Int, quantity: Int, vararg formatArgs: Any): String =
        resources.getQuantityString(resId, quantity, *formatArgs)

    override fun setTitle(issueName: String?, publicationName: String?) {
        titleView.text = issueName
        subtitleView.text = publicationName
    }

    override fun setIssueDescription(description: CharSequence) {
        descriptionView.text = description
    }

    override fun setCoverImage(uri: Uri) {
        // Visibility is set before the fragment check, so an unbound card shows the cover view
        // without loading the new image. Glide.with(fragment) ties the load to the fragment's
        // lifecycle.
        coverView.visibility = View.VISIBLE
        val fragment = fragment ?: return
        GlideApp.with(fragment).load(uri).into(coverView)
    }

    override fun hideCoverImage() {
        coverView.visibility = View.GONE
    }

    override fun setControlButtonText(resId: Int) {
        controlButton.setText(resId)
    }

    override fun setControlButtonText(text: String?) {
        controlButton.text = text
    }

    override fun setControlButtonEnabled(enabled: Boolean) {
        controlButton.isEnabled = enabled
    }

    override fun showControlButton() {
        controlButton.visibility = View.VISIBLE
    }

    override fun hideControlButton() {
        controlButton.visibility = View.GONE
    }

    override fun useDownloadButtonStyle() {
        // The download style uses black text and the open style the card's purple, so the two
        // states differ by text color only.
        controlButton.setTextColor(Color.BLACK)
    }

    override fun useOpenButtonStyle() {
        controlButton.setTextColor(PURPLE)
    }

    override fun showSecondaryActions() {
        secondaryButton.visibility = View.VISIBLE
    }

    override fun setSecondaryActionText(resId: Int) {
        secondaryButton.setText(resId)
    }

    override fun hideSecondaryActions() {
        secondaryButton.visibility = View.GONE
    }

    override fun showDownloadProgress() {
        // Download progress is determinate, queued progress indeterminate; both share the one bar.
        progressView.isIndeterminate = false
        progressView.visibility = View.VISIBLE
    }

    override fun showQueuedProgress() {
        progressView.isIndeterminate = true
        progressView.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressView.visibility = View.GONE
    }

    override fun setDownloadProgress(progress: Int) {
        // The value is on the bar's own scale, as set by its layout.
        progressView.progress = progress
    }

    override fun showStatusText() {
        statusView.visibility = View.VISIBLE
    }

    override fun hideStatusText() {
        statusView.visibility = View.GONE
    }

    override fun showComingSoonBadge() {
        // Both badges share one view, so showing one replaces the other's text.
        badgeView.setText(StringResources.issue_badge_coming_soon)
        badgeView.visibility = View.VISIBLE
    }

    override fun showUpdateBadge() {
        badgeView.setText(StringResources.issue_badge_update)
        badgeView.visibility = View.VISIBLE
    }

    override fun hideBadge() {
        badgeView.visibility = View.GONE
    }

    override fun showSubscriptionBanner() {
        subscriptionBanner.visibility = View.VISIBLE
    }

    override fun hideSubscriptionBanner() {
        subscriptionBanner.visibility = View.GONE
    }

    override fun showIssueDetails(issue: Issue) {
        // An issue with a preview opens the preview screen; any other opens the issue detail.
        if (issue.previewIssue != null) {
            kioskContext?.showFragment(KioskIssuePreviewFragment.newInstance(issue.id))
        } else {
            showIssueFragment(issue)
        }
    }

    override fun showIssueFragment(issue: Issue) {
        kioskContext?.showFragment(IssueDetailFragment.newInstanceForIssue(issue.id))
    }

    override fun showPreviewPurchase(issue: Issue) {
        val kioskContext = kioskContext ?: return
        // false keeps the purchase button shown, unlike the subscriptions-only mode.
        kioskContext.showFragment(kioskContext.fragmentFactory.createIssuePurchaseFragment(issue.contentId, false))
    }

    override fun showPurchaseRequiredDialog(issue: Issue, purchaseOptionsAvailable: Boolean, purchaseMode: Boolean) {
        kioskContext?.showFragment(PurchaseDialog.newInstance(issue, purchaseMode, purchaseOptionsAvailable))
    }

    override fun purchaseProduct(productId: String) {
        // A purchase needs the hosting activity; before bind or once the fragment has no activity,
        // nothing is bought.
        val activity = fragment?.activity ?: return
        kioskContext?.purchaseManager?.purchase(activity, productId)
    }

    override fun openIssue(issue: Issue) {
        kioskContext?.openContent(issue.id, KioskUtils.createContentExtrasBundle(issue, null), TransitionType.FADE)
    }

    override fun showCleanupWarning(issue: Issue) {
        kioskContext?.showFragment(CleanupWarningDialog())
    }

    override fun showNotEnoughSpaceError(error: Throwable) {
        showError(StringResources.issue_error_not_enough_space)
    }

    override fun showPackageNotFoundError() {
        showError(StringResources.issue_error_package_not_found)
    }

    override fun showDownloadError() {
        showError(StringResources.issue_error_download)
    }

    override fun showBillingUnavailableError() {
        showError(StringResources.issue_error_billing_unavailable)
    }

    private fun showError(messageId: Int) {
        // Every error shares one title and an OK button that only closes the dialog; nothing is
        // shown while the card has no activity.
        val activity = fragment?.activity ?: return
        AlertDialog.Builder(activity, StyleResources.dialogTheme)
            .setTitle(StringResources.issue_error_title)
            .setMessage(messageId)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private companion object {
        /**
         * Parsed once for the open style's text color.
         */
        val PURPLE = Color.parseColor("#5A2D82")
    }
}

/*
 * Drives one issue's info screen. It reads the issue's install and download state, entitlement,
 * price and connectivity, and turns them into the control button, secondary action, progress,
 * badge, banner and description on IssueInfoView. It also turns button taps into downloads,
 * purchases, deletions or opening the content. bind fills the static parts once and calls resume,
 * which subscribes to the issue state stream and to purchase and connectivity events; each of
 * these re-runs applyIssueState with the last state held in issueState. pause drops those
 * subscriptions and the content manager listeners, while destroy also drops the description work
 * and blocks any further bind.
 */
package com.raltalor.purple.android.kiosk.purple

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import com.raltalor.purple.android.app.IssueDownloadState
import com.raltalor.purple.android.app.IssueInstallState
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.purple.issue.PackageIssuesKt
import com.raltalor.purple.android.app.purple.PluralResources
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.commons.connectivity.ConnectivityListener
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor
import com.raltalor.purple.android.commons.connectivity.NetworkType
import com.raltalor.purple.android.commons.network.PurpleManagerRequestUrlBuilder
import com.raltalor.purple.android.content.ForbiddenException
import com.raltalor.purple.android.content.InvalidRequestException
import com.raltalor.purple.android.content.NotEnoughFreeSpaceException
import com.raltalor.purple.android.content.PaymentRequiredException
import com.raltalor.purple.android.content.manager.unwrapCause
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice
import com.raltalor.purple.android.kiosk.purple.tracking.events.issue.IssueOpenedEvent
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue
import com.raltalor.purple.android.kiosk.purple.model.network.SubscriptionResponse
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.issues.IssueDownloadListener
import com.raltalor.purple.android.issues.IssueDownloadProgressListener
import com.raltalor.purple.android.issues.IssueState
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.KioskSession
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.ui.lang.exhaustive
import com.raltalor.purple.android.utils.rx.EmitterUtils
import com.raltalor.purple.android.utils.text.StringUtils
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import mu.KLogging
import java.io.FileNotFoundException
import java.text.DateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Listens to IssueContentManager for both download progress and download results. The progress
 * listener is registered at construction, the download listener only by resume, and pause and
 * destroy remove both.
 */
class KioskIssueInfoViewController(
    private val issueInfoView: IssueInfoView,
    val baseIssue: KioskIssue,
    val displayMode: IssueInfoView.DisplayMode,
    private val isTablet: Boolean,
    private val kioskContext: KioskContext,
    private val kioskFragmentFactory: KioskFragmentFactory,
    private val issueCleanupManager: KioskSession,
    private val kioskConfigurationManager: KioskConfigurationManager,
    private val issueContentManager: IssueContentManager,
    private val kioskPurchasesManager: KioskPurchasesManager,
    private val purpleManagerRequestUrlBuilder: PurpleManagerRequestUrlBuilder,
    private val connectivityService: ConnectivityMonitor,
    private val automaticIssueOpener: IssueOpener
) : IssueDownloadProgressListener, IssueDownloadListener {
    /**
     * Resolves the displayed Issue from baseIssue: a PaidIssue contributes its wrapped issue, so
     * later uses of issue see the plain Issue, while baseIssue keeps the wrapper that
     * applyIssueState checks with is PaidIssue.
     */
    private val issue: Issue by lazy {
        // Only Issue and PaidIssue are supported; any other Issue subtype fails the first time
        // issue is read, not at construction.
        when (baseIssue) {
            is Issue -> baseIssue
            is PaidIssue -> baseIssue.issue
            else -> throw IllegalArgumentException("Unsupported sub-type of BaseIssue")
        }
    }

    /**
     * Null and missing template variables render as empty text, so a key absent from the context
     * built in formattedDescription, or a property with a null value, leaves a blank instead of
     * failing. Compiled on first use, which bind triggers on a computation thread.
     */
    private val descriptionTemplate: Template by lazy {
        Mustache.compiler()
            .withFormatter(TemplateFormatter())
            .nullValue("")
            .defaultValue("")
            .compile(descriptionTemplateText)
    }
    /**
     * Chooses the coming-soon template for any issue marked coming soon, whether or not it has
     * content bundles, and normalizes it before compiling. Being lazy, it can be read by
     * descriptionTemplate even though it is declared after it.
     */
    private val descriptionTemplateText: String by lazy {
        StringUtils.normalize(
            if (issue.isComingSoon) {
                issueInfoView.getString(StringResources.issue_description_template_coming_soon)
            } else {
                issueInfoView.getString(StringResources.issue_description_template)
            }
        )
    }

    /**
     * Set only by destroy and read only by bind, so a destroyed controller refuses to bind again.
     */
    private var destroyed = false
    /**
     * Last state received from observeIssueState. It is null until the first emission, so click
     * handlers and event refreshes do nothing before then.
     */
    private var issueState: IssueState? = null
    /**
     * Holds the description and price subscriptions made by bind. Unlike disposables it survives
     * pause and resume and is cleared only by destroy and bind; the size check in bind relies on
     * it being empty.
     */
    private val descriptionDisposables = CompositeDisposable()
    /**
     * Subscriptions owned by resume and startDownload, cleared on every pause and resume so a
     * second resume does not stack another state subscription on the first.
     */
    private val disposables = CompositeDisposable()

    init {
        issueContentManager.addIssueDownloadProgressListener(this)
    }

    /**
     * Callable once per controller and only before destroy: a second call fails the first check
     * because the description subscription is still held, and a call after destroy fails the
     * second.
     */
    fun bind() {
        check(descriptionDisposables.size() == 0) {
            "Duplicate update detected"
        }
        check(!destroyed) {
            "Controller is destroyed"
        }
        issueInfoView.setTitle(issue.name, issue.publication.name)
        descriptionDisposables.clear()
        descriptionDisposables += formattedDescription()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                issueInfoView.setIssueDescription(it)
            }, {
                logger.error(it) { "Error getting formatted description" }
            })
        // Copied to a local so the null check smart-casts for the observeProduct call.
        val issueProductId = issue.productId
        // Only paid issues with a product id fetch a price; other issues pick their button text
        // from the state alone.
        if (issue.isEntitlementRequired && issueProductId != null) {
            descriptionDisposables += kioskPurchasesManager.observeProduct(issueProductId)
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElement()
                .subscribe({
                    // The price itself is dropped here; once observeProduct completes it is read back
                    // through getPurchaseDetails when the last known state is reapplied. Before the
                    // first state arrives there is nothing to reapply.
                    issueState?.let(::applyIssueState)
                }, {
                    logger.error(it) {
                        "[${issue.name}] Could not get price for issue"
                    }
                })
        }
        // A blank URL hides the cover; otherwise the thumbnail path goes through the request URL
        // builder before it is shown.
        if (issue.thumbnailUrl.isBlank()) {
            // no thumbnail URL given
            issueInfoView.hideCoverImage()
        } else {
            val imgUrl = purpleManagerRequestUrlBuilder.createUriBuilder(issue.thumbnailUrl).build()
            issueInfoView.setCoverImage(imgUrl)
        }
        // Starts the state and event subscriptions, which lead to the first applyIssueState call.
        resume()
    }

    /**
     * Only the KIOSK display mode shows the detail view; in every other mode the call does
     * nothing.
     */
    fun showIssueDetails() {
        if (displayMode == IssueInfoView.DisplayMode.KIOSK) {
            issueInfoView.showIssueDetails(issue)
        }
    }

    /**
     * When neither in-app nor external subscription management is enabled, the user gets a
     * purchase screen for this single issue; otherwise the subscription management screen is shown
     * instead.
     */
    fun showPurchaseOptions() {
        val fragment: Fragment = if (!kioskConfigurationManager.isSubscriptionManagementEnabled() &&
            !kioskConfigurationManager.isExternalSubscriptionManagementEnabled()
        ) {
            kioskFragmentFactory.createIssuePurchaseFragment(issue.contentId, true)
        } else {
            kioskFragmentFactory.createManageSubscriptionsFragment()
        }
        kioskContext.showFragment(fragment)
    }

    /**
     * Progress is matched against baseIssue.contentId and only reaches the view while the last
     * known state is DOWNLOADING, so progress that arrives in other states does not move the bar.
     */
    override fun onDownloadProgress(contentId: String, progress: Int, downloaded: Long, total: Long) {
        if (contentId == baseIssue.contentId) {
            logger.debug { "[${baseIssue.name}] onIssueDownloadProgress -> $progress" }
            if (issueState?.downloadState == IssueDownloadState.DOWNLOADING) {
                logger.debug { "[${issue.name}] onIssueDownloadProgress -> $progress -> downloading" }
                issueInfoView.setDownloadProgress(progress)
            }
        }
    }

    /**
     * Maps the unwrapped cause of a failed download to a reaction in the view. startDownload also
     * calls this directly when queueing fails, so both paths show the same errors.
     */
    override fun onDownloadFailed(contentId: String, throwable: Throwable) {
        if (contentId == issue.contentId) {
            val realError = throwable.unwrapCause()
            when (realError) {
                is NotEnoughFreeSpaceException -> {
                    logger.warn { "[${issue.name}] Not enough space to download" }
                    // The error below is shown at once. This coroutine runs on its own and, if the
                    // issue ended in INDEXING_FAILED, deletes its content, swallowing any delete
                    // error.
                    GlobalScope.launch {
                        val issueState = issueContentManager.getIssueState(issue.contentId, issue.version)
                        if (issueState.installState == IssueInstallState.INDEXING_FAILED) {
                            logger.warn { "Issue could not be indexed due to not enough free space" }
                            issueContentManager.deleteIssue(issue).onErrorComplete().await()
                        }
                    }
                    issueInfoView.showNotEnoughSpaceError(realError)
                }
                is InvalidRequestException,
                is FileNotFoundException -> {
                    logger.warn { "[${issue.name}] Package could not be found" }
                    // A missing package or a rejected request deletes the issue's local content;
                    // delete errors are swallowed by onErrorComplete.
                    issueContentManager.deleteIssue(issue).onErrorComplete().subscribe()
                    issueInfoView.showPackageNotFoundError()
                }
                is ForbiddenException,
                is PaymentRequiredException -> {
                    logger.warn { "[${issue.name}] Access to package expired / denied" }
                    // Whether the dialog offers a purchase depends on requiresPurchase, and its
                    // form on whether the screen is in one of the purchase display modes.
                    issueInfoView.showPurchaseRequiredDialog(issue, requiresPurchase(), displayMode.isPurchaseMode())
                }
                else -> {
                    logger.warn { "[${issue.name}] Unknown error during download" }
                    issueInfoView.showDownloadError()
                }
            }
        }
    }

    /**
     * Clears both subscription sets and both listeners, then sets destroyed. Unlike pause, it also
     * stops the description and price subscriptions.
     */
    fun destroy() {
        logger.info { "[${issue.name}] destroy" }
        descriptionDisposables.clear()
        disposables.clear()
        issueContentManager.removeIssueDownloadListener(this)
        issueContentManager.removeIssueDownloadProgressListener(this)
        destroyed = true
    }

    /**
     * Picks the primary action from the last state and the entitlement. requestPurchase holds only
     * for a paid issue without a valid entitlement. Example: a paid, unentitled NOT_INSTALLED
     * issue starts a purchase, while the same issue with a valid entitlement starts a download.
     */
    fun onControlButtonClicked() {
        val issueState = issueState ?: return
        // A channel is opened right away; the install-state handling below is for other issues.
        if (PackageIssuesKt.isChannelIssue(issue)) {
            openIssue()
            return
        }
        val issuePurchased = kioskPurchasesManager.isEntitlementValid(issue)
        val isPaid = issue.isEntitlementRequired
        val requestPurchase = isPaid && !issuePurchased
        // Calling exhaustive on the result makes this when an expression, so Kotlin requires every
        // IssueInstallState to be covered.
        when (issueState.installState) {
            IssueInstallState.NOT_INSTALLED -> {
                if (requestPurchase) {
                    startPurchase()
                } else {
                    startDownload()
                }
            }
            // While an issue is indexing, incomplete, failed to index or temporarily unavailable,
            // the tap is ignored.
            IssueInstallState.INDEXING_FAILED,
            IssueInstallState.TEMPORARILY_UNAVAILABLE,
            IssueInstallState.INDEXING_QUEUED,
            IssueInstallState.INDEXING,
            IssueInstallState.INCOMPLETE -> Unit
            // In PURCHASE mode an unentitled paid issue is sold even when installed. Otherwise a
            // pending update on a free or entitled issue opens the update dialog, and all other
            // cases go to openIssue, which handles unentitled issues itself.
            IssueInstallState.PARTIALLY_INSTALLED,
            IssueInstallState.COMPLETELY_INSTALLED -> {
                if (displayMode == IssueInfoView.DisplayMode.PURCHASE && requestPurchase) {
                    startPurchase()
                } else {
                    if (issueState.isDownloadPending && !requestPurchase) {
                        showIssueFragment()
                    } else {
                        openIssue()
                    }
                }
            }
        }.exhaustive
    }

    /**
     * Stops live updates while the screen is hidden; the description and price subscriptions in
     * descriptionDisposables are kept.
     */
    fun pause() {
        logger.info { "[${issue.name}] pause" }
        issueContentManager.removeIssueDownloadProgressListener(this)
        issueContentManager.removeIssueDownloadListener(this)
        disposables.clear()
    }

    /**
     * Old subscriptions are cleared first, so repeated resumes hold a single state stream and a
     * single event stream.
     */
    fun resume() {
        logger.info { "[${baseIssue.name}] resume" }
        disposables.clear()

        disposables += issueContentManager.observeIssueState(baseIssue.contentId, baseIssue.version)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Stored before applying, so later purchase or connectivity events can reapply the
                // newest state.
                issueState = it
                applyIssueState(it)
            }, {
                logger.error(it) { "Error updating issue: ${it.message}" }
            })
        // update current state on certain in between events
        disposables += events()
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext(Flowable.empty<Event>())
            .subscribe({ event ->
                when (event) {
                    is Event.PurchaseFailure -> when (event.reason) {
                        // Only a billing-service outage for this issue's product reaches the user;
                        // other failure reasons are ignored here.
                        FailureReason.BILLING_SERVICE_UNAVAILABLE -> issueInfoView.showBillingUnavailableError()
                        else -> Unit
                    }
                    // PurchaseSuccess also stands for subscription, trial and connectivity changes
                    // (see events) and just reapplies the last state; before any state has arrived
                    // it does nothing.
                    Event.PurchaseSuccess -> {
                        issueState?.let { applyIssueState(it) }
                    }
                }
            }, {
                logger.error(it) { "Error: ${it.message}" }
            })
        // Re-registers the listeners that pause removed, after the subscriptions are in place.
        issueContentManager.addIssueDownloadProgressListener(this)
        issueContentManager.addIssueDownloadListener(this)
    }

    /**
     * Cancels the pending open that startDownload may have requested through
     * openIssueWhenAvailable, then opens the issue directly.
     */
    fun openAutomaticIssue() {
        automaticIssueOpener.cancelIssueOpen(issue.id)
        issueInfoView.openIssue(issue)
    }

    /**
     * A fully installed issue offers deletion, matching the delete label set by applyIssueState;
     * otherwise the button toggles the download. Example: IDLE, PAUSED or FAILED call addIssue
     * again, DOWNLOADING or QUEUED cancel the download, and any other state such as PAUSING
     * ignores the tap.
     */
    fun onSecondaryButtonClicked() {
        val issueState = issueState ?: return
        // A downloaded issue's secondary action deletes its content, once the user confirms.
        if (issueState.installState == IssueInstallState.COMPLETELY_INSTALLED) {
            kioskContext.showFragment(DeleteIssueDialogFragment.newInstance(issue))
            return
        }
        when (issueState.downloadState) {
            IssueDownloadState.IDLE -> issueContentManager.addIssue(issue).subscribe()
            IssueDownloadState.PAUSED -> issueContentManager.addIssue(issue).subscribe()
            IssueDownloadState.DOWNLOADING -> issueContentManager.cancelDownload(issue, false)
            IssueDownloadState.QUEUED -> issueContentManager.cancelDownload(issue, false)
            IssueDownloadState.FAILED -> issueContentManager.addIssue(issue).subscribe()
            else -> Unit
        }
    }

    /**
     * Starts two independent streams that do not wait for each other: a cleanup check that either
     * shows a cleanup warning or asks automaticIssueOpener to open the issue once available, and
     * the addIssue call that queues the download.
     */
    private fun startDownload() {
        logger.debug { "[${issue.name}] onDownloadIssueClicked" }
        disposables += issueCleanupManager.shouldShowCleanupWarning()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ shouldShow ->
                if (shouldShow) {
                    issueInfoView.showCleanupWarning(issue)
                } else {
                    automaticIssueOpener.openIssueWhenAvailable(issue)
                }
            }, {
                logger.error(it) { "Error: ${it.message}" }
            })
        // This subscription is not added to disposables, so pause does not cancel it. A queueing
        // error goes to onDownloadFailed for the usual error handling.
        issueContentManager.addIssue(issue)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                logger.debug { "[${issue.name}] Download queued" }
            }, {
                logger.error(it) { "[${issue.name}] Error starting download" }
                onDownloadFailed(issue.contentId, it)
            })
    }

    /**
     * Here requestPurchase only means an entitlement is required. An unbought channel issue sends
     * the user to subscription management; any other unbought paid issue gets the
     * purchase-required dialog, which offers purchase only if purchase options are available. Only
     * free or entitled issues are opened and tracked.
     */
    private fun openIssue() {
        logger.debug { "[${issue.name}] onOpenIssueClicked" }
        val requestPurchase = issue.isEntitlementRequired
        val issuePurchased = kioskPurchasesManager.isEntitlementValid(issue)
        val channel = PackageIssuesKt.isChannelIssue(issue)
        if (channel && requestPurchase && !issuePurchased) {
            kioskContext.showFragment(kioskFragmentFactory.createManageSubscriptionsFragment())
            return
        }
        if (requestPurchase && !issuePurchased) {
            issueInfoView.showPurchaseRequiredDialog(
                issue,
                PackageIssuesKt.purchaseOptionsAvailable(issue, kioskConfigurationManager),
                displayMode.isPurchaseMode()
            )
        } else {
            openIssueContent(baseIssue = issue, isChannel = channel)
            // Tracking is skipped when the context has no tracking service.
            kioskContext.getTrackingService()?.trackEvent(IssueOpenedEvent(issue))
        }
    }

    /**
     * Outside the purchase display modes, and when requiresPurchase holds, the user goes to a
     * preview purchase (PREVIEW mode) or to the issue purchase screen. In the purchase modes, or
     * when requiresPurchase is false, the product is bought directly, with a missing product id
     * passed as an empty string.
     */
    private fun startPurchase() {
        logger.debug { "[${issue.name}] onPurchaseClicked" }
        if (!displayMode.isPurchaseMode() && requiresPurchase()) {
            if (displayMode == IssueInfoView.DisplayMode.PREVIEW) {
                issueInfoView.showPreviewPurchase(issue)
            } else {
                kioskContext.showFragment(
                    kioskFragmentFactory.createIssuePurchaseFragment(
                        issue.contentId,
                        false
                    )
                )
            }
        } else {
            issueInfoView.purchaseProduct(issue.productId.orEmpty())
        }
    }

    /**
     * Reached only for a pending update on a free or entitled installed issue.
     */
    private fun showIssueFragment() {
        issueInfoView.showIssueFragment(issue)
        // Over the issue screen, the user chooses to update the issue or to open the version on
        // the device.
        kioskContext.showFragment(IssueOpenDialog.newInstance(issue))
    }

    /**
     * The parameter shadows the baseIssue property; openIssue passes the plain issue. Channel
     * issues get an extra naming the channel presenter, and the content opens with a fade.
     */
    private fun openIssueContent(baseIssue: KioskIssue, isChannel: Boolean) {
        val contentExtras = KioskUtils.createContentExtrasBundle(baseIssue, null)
        if (isChannel) {
            contentExtras.putString("EXTRA_CONTENT_PRESENTER", "ChannelContentPresenter")
        }
        kioskContext.openContent(
            baseIssue.id,
            contentExtras,
            TransitionType.FADE
        )
    }

    /**
     * True whenever the kiosk runs in subscription-only mode, uses entitlements or requires login.
     * Otherwise it holds only if the publication has a subscription and either this is the
     * publication's current issue or that subscription covers back issues. Example: a back issue
     * whose only subscription does not cover back issues gives false, and a publication with no
     * subscriptions gives false here because any on an empty list is false.
     */
    private fun requiresPurchase(): Boolean {
        val isSubscriptionIssue = when {
            kioskConfigurationManager.isSubscriptionOnlyMode() -> true
            kioskConfigurationManager.isEntitlementEnabled() -> true
            kioskConfigurationManager.isLoginRequired() -> true
            else -> {
                val isFirstItemTheCurrentIssueId = (issue.publication.currentIssueId == issue.id)
                issue.publication.subscriptions.any {
                    isFirstItemTheCurrentIssueId || it.coversBackIssues()
                }
            }
        }
        return isSubscriptionIssue
    }

    /**
     * buttonTitle is a string resource id used only when issuePurchased holds. Callers pass
     * showDownload for that flag, so free and entitled issues get the title, while others show the
     * price, or a buy label while no price is known.
     */
    private fun updateControlButton(buttonTitle: Int, issuePurchased: Boolean, priceInfo: ProductPrice?) {
        when {
            issuePurchased -> issueInfoView.setControlButtonText(buttonTitle)
            priceInfo != null -> issueInfoView.setControlButtonText(priceInfo.formattedPrice)
            else -> issueInfoView.setControlButtonText(StringResources.issue_buy)
        }
    }

    /**
     * The central render step, run on each state emission and on purchase or connectivity events.
     * showDownload is true for free issues and for paid ones with a valid entitlement. priceInfo
     * can be null when no details are known for the product, and an issue without a product id is
     * looked up with an empty string.
     */
    private fun applyIssueState(issueState: IssueState) {
        logger.debug { "[${issue.name}] state -> $issueState" }
        val requestPurchase = issue.isEntitlementRequired
        val showDownload = !(requestPurchase && !kioskPurchasesManager.isEntitlementValid(issue))
        val priceInfo: ProductPrice? = kioskPurchasesManager.getPurchaseDetails(issue.productId.orEmpty())
        val installState = issueState.installState
        when (installState) {
            IssueInstallState.NOT_INSTALLED -> {
                // For NOT_INSTALLED: PURCHASE_SUBSCRIPTION mode shows the button only when
                // showDownload holds. PURCHASE mode hides it only when the issue has no product id
                // and is not free or entitled, and the other modes always show it.
                if (displayMode == IssueInfoView.DisplayMode.PURCHASE_SUBSCRIPTION) {
                    if (showDownload) {
                        issueInfoView.showControlButton()
                    } else {
                        issueInfoView.hideControlButton()
                    }
                } else if (displayMode == IssueInfoView.DisplayMode.PURCHASE) {
                    if (issue.productId.isNullOrBlank() && !showDownload) {
                        issueInfoView.hideControlButton()
                    } else {
                        issueInfoView.showControlButton()
                    }
                } else {
                    issueInfoView.showControlButton()
                }
                issueInfoView.useDownloadButtonStyle()
                // The button is disabled while offline, and connectivity events from events()
                // reapply the state to enable it again. Issues that are coming soon without
                // content bundles stay disabled and are labelled coming soon.
                val shouldEnablePurchase =
                    !issue.isComingSoonWithoutContentBundles() && connectivityService.isConnected()
                issueInfoView.setControlButtonEnabled(shouldEnablePurchase)
                if (issue.isComingSoonWithoutContentBundles()) {
                    issueInfoView.setControlButtonText(StringResources.issue_coming_soon)
                } else {
                    updateControlButton(StringResources.issue_download, showDownload, priceInfo)
                }
                issueInfoView.hideSecondaryActions()
                issueInfoView.hideProgress()
                issueInfoView.hideStatusText()
            }
            // Failed indexing and temporary unavailability give a disabled button with status
            // text. Only a paid issue in PREVIEW mode shows the price or download label; the other
            // modes show an open label.
            IssueInstallState.INDEXING_FAILED,
            IssueInstallState.TEMPORARILY_UNAVAILABLE -> {
                if (displayMode == IssueInfoView.DisplayMode.PURCHASE) {
                    if (showDownload) {
                        issueInfoView.showControlButton()
                    } else {
                        issueInfoView.hideControlButton()
                    }
                } else {
                    issueInfoView.showControlButton()
                }
                issueInfoView.useDownloadButtonStyle()
                issueInfoView.setControlButtonEnabled(false)
                if (displayMode == IssueInfoView.DisplayMode.PREVIEW && baseIssue is PaidIssue) {
                    if (issue.isComingSoonWithoutContentBundles()) {
                        issueInfoView.setControlButtonText(StringResources.issue_coming_soon)
                    } else {
                        updateControlButton(StringResources.issue_download, showDownload, priceInfo)
                    }
                } else {
                    issueInfoView.setControlButtonText(StringResources.issue_open)
                }
                issueInfoView.hideSecondaryActions()
                issueInfoView.hideProgress()
                issueInfoView.showStatusText()
            }
            // For in-progress states, PREVIEW of a paid issue disables the button, and PURCHASE
            // mode shows the price or a buy label, or hides the button if the issue is not
            // purchasable. The other modes enable opening only for a partially installed issue and
            // offer the download toggle that onSecondaryButtonClicked handles.
            IssueInstallState.INDEXING_QUEUED,
            IssueInstallState.INDEXING,
            IssueInstallState.INCOMPLETE,
            IssueInstallState.PARTIALLY_INSTALLED -> {
                issueInfoView.showControlButton()
                if (displayMode == IssueInfoView.DisplayMode.PREVIEW && baseIssue is PaidIssue) {
                    issueInfoView.setControlButtonEnabled(false)
                    if (issue.isComingSoonWithoutContentBundles()) {
                        issueInfoView.setControlButtonText(StringResources.issue_coming_soon)
                    } else {
                        updateControlButton(StringResources.issue_download, showDownload, priceInfo)
                    }
                } else if (displayMode == IssueInfoView.DisplayMode.PURCHASE) {
                    if (priceInfo != null) {
                        issueInfoView.setControlButtonText(priceInfo.formattedPrice)
                    } else if (issue.isPurchasable) {
                        issueInfoView.setControlButtonText(StringResources.issue_buy)
                    } else {
                        issueInfoView.hideControlButton()
                    }
                } else {
                    if (installState == IssueInstallState.PARTIALLY_INSTALLED) {
                        issueInfoView.useOpenButtonStyle()
                        issueInfoView.setControlButtonEnabled(true)
                    } else {
                        issueInfoView.useDownloadButtonStyle()
                        issueInfoView.setControlButtonEnabled(false)
                    }
                    issueInfoView.setControlButtonText(StringResources.issue_open)
                    issueInfoView.setSecondaryActionText(StringResources.issue_download_toggle)
                    issueInfoView.showSecondaryActions()
                }
                // Idle shows status text, waiting, pausing or failed downloads show queued
                // progress, and only DOWNLOADING shows the live bar that onDownloadProgress keeps
                // moving.
                when (issueState.downloadState) {
                    IssueDownloadState.IDLE -> {
                        issueInfoView.hideProgress()
                        issueInfoView.showStatusText()
                    }
                    IssueDownloadState.PAUSED,
                    IssueDownloadState.PAUSING,
                    IssueDownloadState.FAILED,
                    IssueDownloadState.QUEUED -> {
                        issueInfoView.showQueuedProgress()
                        issueInfoView.setDownloadProgress(issueState.progressPercent)
                    }
                    IssueDownloadState.DOWNLOADING -> {
                        issueInfoView.showDownloadProgress()
                        issueInfoView.setDownloadProgress(issueState.progressPercent)
                    }
                }
            }
            // A fully installed issue gets an enabled open-style button. In PURCHASE mode its text
            // is the price or a buy label, and a non-purchasable issue hides the button,
            // overriding the earlier show. The secondary action becomes delete, matching
            // onSecondaryButtonClicked.
            IssueInstallState.COMPLETELY_INSTALLED -> {
                if (displayMode == IssueInfoView.DisplayMode.PREVIEW && baseIssue is PaidIssue) {
                    issueInfoView.hideControlButton()
                } else {
                    issueInfoView.showControlButton()
                }
                issueInfoView.useOpenButtonStyle()
                issueInfoView.setControlButtonEnabled(true)
                when (displayMode) {
                    IssueInfoView.DisplayMode.PURCHASE -> {
                        if (priceInfo != null) {
                            issueInfoView.setControlButtonText(priceInfo.formattedPrice)
                        } else if (issue.isPurchasable) {
                            issueInfoView.setControlButtonText(StringResources.issue_buy)
                        } else {
                            issueInfoView.hideControlButton()
                        }
                    }
                    else -> {
                        issueInfoView.setControlButtonText(StringResources.issue_open)
                    }
                }
                issueInfoView.setSecondaryActionText(StringResources.delete_issue_title)
                issueInfoView.showSecondaryActions()
                issueInfoView.hideProgress()
                issueInfoView.hideStatusText()
            }
        }.exhaustive
        // Runs after every state, whichever branch applied.
        updateBadge(issueState)
        updateSubscriptionBanner()
    }

    /**
     * The banner appears only on tablets with the banner enabled, when the publication has
     * subscriptions, the issue still needs a purchase and it is not coming soon without content
     * bundles. Any false condition hides it.
     */
    private fun updateSubscriptionBanner() {
        val bannerEnabled = kioskConfigurationManager.isSubscriptionBannerEnabled()
        val hasSubscriptions = issue.publication.subscriptions.isNotEmpty()
        val needsPurchase = issue.isEntitlementRequired && !kioskPurchasesManager.isEntitlementValid(issue)
        val isComingSoon = issue.isComingSoonWithoutContentBundles()
        if (bannerEnabled && isTablet && hasSubscriptions && needsPurchase && !isComingSoon) {
            issueInfoView.showSubscriptionBanner()
        } else {
            issueInfoView.hideSubscriptionBanner()
        }
    }

    /**
     * Coming soon takes precedence: a coming-soon issue with a pending update still shows the
     * coming-soon badge.
     */
    private fun updateBadge(issueState: IssueState) {
        if (issue.isComingSoon) {
            issueInfoView.showComingSoonBadge()
        } else if (issueState.isDownloadPending) {
            issueInfoView.showUpdateBadge()
        } else {
            issueInfoView.hideBadge()
        }
    }

    // emits on purchase and connectivity changes so the displayed state can be refreshed
    private fun events(): Flowable<Event> {
        // Every purchase-manager callback except the failure callback, and both connectivity
        // callbacks, emit PurchaseSuccess as a general refresh signal. Failures are forwarded only
        // when their product id equals this issue's.
        return Flowable.create<Event>({ emitter ->
            val subscriptionListener = object : KioskPurchasesManager.Listener {
                override fun onSubscriptionsChanged() {
                    EmitterUtils.safeOnNext(emitter, Event.PurchaseSuccess)
                }

                override fun onSubscribed() {
                    EmitterUtils.safeOnNext(emitter, Event.PurchaseSuccess)
                }

                override fun onUnsubscribed() {
                    EmitterUtils.safeOnNext(emitter, Event.PurchaseSuccess)
                }

                override fun onPurchaseSucceeded(productId: String, response: SubscriptionResponse?) {
                    super.onPurchaseSucceeded(productId, response)
                    EmitterUtils.safeOnNext(emitter, Event.PurchaseSuccess)
                }

                override fun onTrialsUpdated() {
                    EmitterUtils.safeOnNext(emitter, Event.PurchaseSuccess)
                }

                override fun onPurchaseFailed(productId: String?, reason: FailureReason) {
                    if (issue.productId == productId) {
                        EmitterUtils.safeOnNext(emitter, Event.PurchaseFailure(productId, reason))
                    }
                }
            }
            val connectivityListener = object : ConnectivityListener {
                override fun onDisconnected() {
                    EmitterUtils.safeOnNext(emitter, Event.PurchaseSuccess)
                }

                override fun onConnected(networkType: NetworkType) {
                    EmitterUtils.safeOnNext(emitter, Event.PurchaseSuccess)
                }
            }
            // The cancellable is set before the listeners are added, so disposing the subscription
            // removes both of them.
            emitter.setCancellable {
                kioskPurchasesManager.removeListener(subscriptionListener)
                connectivityService.removeListener(connectivityListener)
            }
            // subscribeOn puts this registration on the main thread. throttleFirst then passes the
            // first event of each 1000 ms window and drops the rest: events at 0, 300 and 1200 ms
            // deliver those at 0 and 1200. The LATEST strategy keeps the newest event when
            // downstream falls behind.
            kioskPurchasesManager.addListener(subscriptionListener)
            connectivityService.addListener(connectivityListener)
        }, BackpressureStrategy.LATEST)
            .subscribeOn(AndroidSchedulers.mainThread())
            .throttleFirst(1000L, TimeUnit.MILLISECONDS, Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * True only for coming-soon issues with no content bundles yet; a coming-soon issue that has
     * bundles is treated like a normal one by the button and banner.
     */
    private fun Issue.isComingSoonWithoutContentBundles(): Boolean {
        return isComingSoon && contentBundles.isEmpty()
    }

    /**
     * The work runs only on subscription, on a computation thread in bind. Built-in keys come
     * first, then publication properties, then issue properties, and with map plus a later key
     * replaces an earlier one: an issue property named issue_name overrides the built-in name. The
     * rendered HTML becomes styled text in legacy mode.
     */
    private fun formattedDescription(): Single<CharSequence> {
        return Single.fromCallable<CharSequence> {
            val publication = issue.publication
            val publicationMetadata = publication.properties
            val issueMetadata = issue.properties
            val context = HashMap<String, Any?>(8)
            context["publication_id"] = publication.id
            context["publication_name"] = publication.name
            context["issue_id"] = issue.id
            context["issue_name"] = issue.name
            context["issue_content_length"] = KioskUtils.getFormattedContentLength(issue)
            val numberOfPages = issue.numberOfPages
            // The page count is passed both as the plural quantity and as the format argument, so
            // 1 and 24 select different plural forms and print their own number.
            context["issue_number_of_pages"] =
                issueInfoView.getQuantityString(PluralResources.issue_number_of_pages, numberOfPages, numberOfPages)
            // Release date in medium style for the default locale at render time.
            context["issue_pub_date"] = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                .format(issue.releaseTime)
            context["issue_description"] = issue.description
            val fullContext = context +
                    publicationMetadata.associate { it.name to it.value } +
                    issueMetadata.associate { it.name to it.value }
            HtmlCompat.fromHtml(descriptionTemplate.execute(fullContext), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }

    /**
     * PURCHASE and PURCHASE_SUBSCRIPTION count as purchase modes; KIOSK and PREVIEW do not.
     */
    private fun IssueInfoView.DisplayMode.isPurchaseMode(): Boolean {
        return this == IssueInfoView.DisplayMode.PURCHASE ||
                this == IssueInfoView.DisplayMode.PURCHASE_SUBSCRIPTION
    }

    /**
     * PurchaseSuccess serves as a refresh for any purchase or connectivity change, and
     * PurchaseFailure carries the product id and reason.
     */
    sealed class Event {
        object PurchaseSuccess : Event()
        data class PurchaseFailure(val productId: String, val reason: FailureReason) : Event()
    }

    /**
     * Supplies the logger used throughout the controller.
     */
    companion object : KLogging()
}

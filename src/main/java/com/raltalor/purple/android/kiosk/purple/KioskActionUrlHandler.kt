/*
 * Routes action URLs in a kiosk app to screens, issue openings, purchases, logins and resource
 * pages. handleActionUrl tests the URL string against ActionUrlPatterns in a fixed order, with
 * some branches gated by configuration flags, and the first branch that applies decides the
 * result. Issue and catalog lookups run as RxJava streams on the io scheduler and deliver results
 * on the main thread. Opening an issue by id, alias or external id shows a progress dialog, and
 * the lookup's subscription is kept in progressTasks under a random id so that
 * onDialogFragmentResult can dispose it. A found issue passes an entitlement check in openIssue
 * before kioskContext opens it and a tracking event is sent; a missing one usually leads to an
 * error dialog.
 */
package com.raltalor.purple.android.kiosk.purple

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.raltalor.purple.android.ResourceActionUrl
import com.raltalor.purple.android.app.ActionUrl
import com.raltalor.purple.android.app.ActionUrlHandler
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.BookmarkOpener
import com.raltalor.purple.android.app.ContentAccessCheckDelegate
import com.raltalor.purple.android.app.ScreenConfig
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.purple.InAppBrowserActivity
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.StyleResources
import com.raltalor.purple.android.app.purple.WebViewFragment
import com.raltalor.purple.android.app.purple.issue.PackageIssuesKt
import com.raltalor.purple.android.app.purple.web.DisplayMode
import com.raltalor.purple.android.catalog.db.catalog.CatalogPreviewIssue
import com.raltalor.purple.android.commons.network.PurpleManagerRequestUrlBuilder
import com.raltalor.purple.android.commons.view.PurpleProgressDialogFragment
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.kiosk.entitlement.LoginMode
import com.raltalor.purple.android.kiosk.purple.action.IssueAction
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue
import com.raltalor.purple.android.kiosk.purple.purchases.IssuePurchaseFragment
import com.raltalor.purple.android.kiosk.purple.tracking.events.issue.IssueOpenedByIdEvent
import com.raltalor.purple.android.kiosk.purple.tracking.events.issue.IssueOpenedEvent
import com.raltalor.purple.android.kiosk.purple.tracking.events.issue.TrackIssueOpenedEvent
import com.raltalor.purple.android.response.StoreRepository
import com.raltalor.purple.android.util.ToolbarProvider
import com.raltalor.purple.android.util.routing.ActionUrlPatterns as PurpleUri
import com.raltalor.purple.android.util.intent.IntentUtils
import com.raltalor.purple.android.ui.util.ProgressTask
import com.google.common.base.Optional
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import mu.KLogging
import java.util.UUID
import java.util.regex.Matcher
import javax.inject.Provider

/**
 * [ActionUrlHandler] implementation used in Kiosk apps.
 */
class KioskActionUrlHandler(
    private val kioskConfigurationManager: KioskConfigurationManager,
    private val kioskContext: KioskContext,
    private val purpleActivityTracker: PurpleActivityTracker,
    private val actionUrlManager: ActionUrlManager,
    private val kioskFragmentFactory: KioskFragmentFactory,
    private val catalogRepositoryProvider: Provider<StoreRepository>,
    private val purchasesManager: KioskPurchasesManager,
    private val purpleManagerRequestUrlBuilder: PurpleManagerRequestUrlBuilder,
    private val trackingService: KioskTrackingService,
    private val contentAccessChecker: ContentAccessCheckDelegate,
    private val downloadableIssueService: DownloadableIssueService,
) : ActionUrlHandler, ToolbarProvider {

    /**
     * Pending issue lookups keyed by a random progress id. Each openIssueBy* method stores its
     * subscription here after subscribing. doFinally removes the entry when the lookup ends, and
     * onDialogFragmentResult removes and disposes it when the progress dialog reports result code
     * 0.
     */
    private val progressTasks = mutableMapOf<String, Disposable>()

    /**
     * Builds the progress handle for one lookup, whose listener shows and dismisses a
     * PurpleProgressDialogFragment tagged with progressId. When the current activity is not a
     * FragmentActivity the manager is null, so no dialog appears, but the lookup still runs.
     */
    private fun createProgressHandle(progressId: String): ProgressTask {
        val fragmentManager = (currentActivity as? FragmentActivity)?.supportFragmentManager
        return ProgressTask(400L, 0L, ProgressTaskListener(fragmentManager, progressId))
    }

    private fun isKioskOnlyMode(): Boolean = kioskConfigurationManager.isKioskOnlyMode

    /**
     * Read from the tracker on every access, so each use sees whichever activity is current at
     * that moment; this can differ between the start and the end of an async lookup.
     */
    private val currentActivity: Activity?
        get() {
            return purpleActivityTracker.currentActivity
        }

    /**
     * Returns true only when kioskContext.openContent accepts the issue. Only an Issue flagged
     * isEntitlementRequired is checked against purchasesManager; any other KioskIssue, or an Issue
     * without that flag, counts as accessible. On denial, contentAccessChecker receives the issue
     * id, and nothing is opened or tracked.
     */
    private fun openIssue(kioskIssue: KioskIssue, uri: Uri?): Boolean {
        val userHasAccess = if (kioskIssue is Issue && kioskIssue.isEntitlementRequired) {
            purchasesManager.isEntitlementValid(kioskIssue)
        } else {
            true
        }
        if (!userHasAccess) {
            contentAccessChecker.handleAccessDenied(kioskIssue.id)
            return false
        }

        // Channel issues get a channel bundle and all others a content bundle; the action URI
        // string goes into either one and is null when handleOpenIssue decided not to forward the
        // URI.
        val startArguments = if (PackageIssuesKt.isChannelIssue(kioskIssue)) {
            KioskUtils.createChannelBundle(kioskIssue, null, uri?.toString())
        } else {
            KioskUtils.createContentBundle(kioskIssue, null, uri?.toString())
        }
        // The opened event is sent only after openContent succeeds. CatalogPreviewIssue and
        // PaidIssue are wrappers, tracked through IssueOpenedByIdEvent with their inner issue;
        // every other type is tracked as itself.
        if (kioskContext.openContent(kioskIssue.id, startArguments, TransitionType.FADE)) {
            val openedEvent = when (kioskIssue) {
                is CatalogPreviewIssue -> IssueOpenedByIdEvent(kioskIssue.issue)
                is PaidIssue -> IssueOpenedByIdEvent(kioskIssue.issue)
                else -> IssueOpenedEvent(kioskIssue)
            }
            trackingService.trackEvent(openedEvent)
            return true
        }
        return false
    }

    /**
     * The lookup runs on the io scheduler and its result is handled on the main thread. An empty
     * result, either not found or filtered out by isItemVisible, shows the error dialog. An error
     * is only logged.
     */
    private fun openIssueByAlias(alias: String, uri: Uri?) {
        // A fresh UUID keeps concurrent lookups apart: it is both the key in progressTasks and the
        // fragment tag under which the listener shows the dialog.
        val progressId = UUID.randomUUID().toString()
        val progressHandle = createProgressHandle(progressId)
        progressHandle.setInProgress(true)
        // The filter runs before the result reaches the subscriber, so an issue that isItemVisible
        // rejects ends as an empty Maybe and takes the same onComplete path as an issue that was
        // not found.
        val subscription = getIssueByAlias(alias)
            .filter { purchasesManager.isItemVisible(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // doFinally runs after success, completion, error and disposal, so the map entry
                // does not outlive its lookup.
                progressTasks.remove(progressId)
            }
            .subscribeBy(
                onError = {
                    logger.error(it) {
                        "Could not open issue by alias '$alias'"
                    }
                    progressHandle.setInProgress(false)
                },
                onComplete = {
                    logger.warn {
                        "Issue with alias '$alias' could not be found for opening."
                    }
                    progressHandle.setInProgress(false)
                    showErrorDialogForIssue()
                },
                onSuccess = {
                    progressHandle.setInProgress(false)
                    openIssue(kioskIssue = it, uri = uri)
                }
            )
        // Stored only after subscribe returns; this Disposable is what onDialogFragmentResult
        // disposes.
        progressTasks[progressId] = subscription
    }

    /**
     * Follows the same flow as openIssueByAlias, but when no visible issue is found, a
     * fallback_url query parameter on the action URI takes precedence over the error dialog.
     */
    private fun openIssueByExternalId(externalId: String, uri: Uri?) {
        val progressId = UUID.randomUUID().toString()
        val progressHandle = createProgressHandle(progressId)
        progressHandle.setInProgress(true)
        val subscription = getIssueByExternalId(externalId)
            .filter { purchasesManager.isItemVisible(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                progressTasks.remove(progressId)
            }
            .subscribeBy(
                onError = {
                    logger.error(it) {
                        "Could not open issue by external '$externalId'"
                    }
                    progressHandle.setInProgress(false)
                },
                onComplete = {
                    logger.warn {
                        "Issue with external id '$externalId' could not be found for opening."
                    }
                    progressHandle.setInProgress(false)
                    val fallbackUrl = uri?.getQueryParameter("fallback_url")
                    if (!fallbackUrl.isNullOrBlank()) {
                        // Reached only when no visible issue was found and fallback_url is
                        // non-blank.
                        val activity = currentActivity
                        // Example: for an action URI whose query has fallback_url set and
                        // target=_blank, openWithSystem is true and the fallback opens through
                        // IntentUtils in a new task; with any other target, or none, it is false.
                        val openWithSystem = "_blank" == uri?.getQueryParameter("target")
                        if (openWithSystem) {
                            if (activity != null) {
                                IntentUtils.openExternalUrl(activity, fallbackUrl, Intent.FLAG_ACTIVITY_NEW_TASK)
                            } else {
                                logger.warn {
                                    "No activity available for open external url: '$fallbackUrl'"
                                }
                            }
                        } else {
                            // In-app opening needs an activity that implements BookmarkOpener;
                            // with any other activity, or none, the fallback is dropped without a
                            // message.
                            if (activity is BookmarkOpener) {
                                activity.openUrl(fallbackUrl)
                            }
                        }
                    } else {
                        // The error dialog appears only when there is no fallback URL to go to.
                        showErrorDialogForIssue()
                    }
                },
                onSuccess = {
                    progressHandle.setInProgress(false)
                    openIssue(kioskIssue = it, uri = uri)
                }
            )
        progressTasks[progressId] = subscription
    }

    /**
     * Follows the same flow as openIssueByAlias. When nothing visible is found, a
     * TrackIssueOpenedEvent for the requested id is still sent before the error dialog, which the
     * external-id path does not do.
     */
    private fun openIssueById(id: String, uri: Uri?) {
        val progressId = UUID.randomUUID().toString()
        val progressHandle = createProgressHandle(progressId)
        progressHandle.setInProgress(true)
        // getIssueById picks which of its two sources to try first based on kiosk-only mode.
        val subscription = getIssueById(id)
            .filter { purchasesManager.isItemVisible(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                progressTasks.remove(progressId)
            }
            .subscribeBy(
                onError = {
                    logger.error(it) {
                        "Could not open issue by id '$id'"
                    }
                    progressHandle.setInProgress(false)
                },
                onComplete = {
                    logger.warn {
                        "Issue with id '$id' could not be found for opening."
                    }
                    progressHandle.setInProgress(false)
                    trackIssueOpened(id)
                    showErrorDialogForIssue()
                },
                onSuccess = {
                    progressHandle.setInProgress(false)
                    openIssue(kioskIssue = it, uri = uri)
                }
            )
        progressTasks[progressId] = subscription
    }

    /**
     * Opens the issue detail for the issue with the given alias from the catalog,
     * or shows an error dialog if issue details are not available.
     */
    private fun openIssueDetailByAlias(alias: String) {
        // Checked before any lookup, so a disabled detail screen or kiosk-only mode fails at once
        // with the dialog. openIssueDetailOrDialog repeats the check when the result arrives.
        if (!kioskConfigurationManager.isIssueDetailEnabled || isKioskOnlyMode()) {
            showErrorDialogForIssue()
            return
        }
        // defaultIfEmpty turns a Maybe with no item into a Single holding Optional.absent. A
        // missing alias therefore reaches onSuccess with a null issue rather than a completion
        // callback.
        catalogRepositoryProvider.get().getIssueByAlias(alias)
            .map(CatalogIssueToOptionalMapper)
            .defaultIfEmpty(Optional.absent())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    logger.error(it) {
                        "Could not open issue by alias '$alias'"
                    }
                },
                onSuccess = {
                    var issue = it.orNull()
                    if (issue is PaidIssue) {
                        // Paid wrappers are unwrapped so the detail screen gets the Issue
                        // itself.
                        issue = issue.issue
                    }
                    if (issue is Issue) {
                        // The PaidIssue unwrap above guarantees a plain Issue here.
                        openIssueDetailOrDialog(issue = issue)
                    } else {
                        showErrorDialogForIssue()
                        logger.warn {
                            "Issue with alias '$alias' could not be found for opening issue details."
                        }
                    }
                }
            )
    }

    /**
     * Opens the detail screen for a given issue ID.
     */
    private fun openIssueDetailById(id: String) {
        // Only the local store is queried here, never remote. Any result that is not an Issue
        // or PaidIssue is treated as not found.
        downloadableIssueService.fetchIssueById(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    logger.error(it) {
                        "Could not open issue detail by id '$id'"
                    }
                },
                onSuccess = {
                    val issueOrPaidIssue = when (it) {
                        is PaidIssue -> it.issue
                        is Issue -> it
                        else -> null
                    }
                    if (issueOrPaidIssue != null) {
                        // Both the PaidIssue and the plain Issue case end up here with the inner
                        // Issue.
                        openIssueDetailOrDialog(issue = issueOrPaidIssue)
                    } else {
                        // Unlike the alias path, a missing id also sends TrackIssueOpenedEvent
                        // before the dialog.
                        trackIssueOpened(id)
                        showErrorDialogForIssue()
                        logger.warn {
                            "Issue with id '$id' could not be found for opening issue details."
                        }
                    }
                }
            )
    }

    /**
     * Shared last step of both detail paths. The flags are read when the lookup result arrives on
     * the main thread, not when the URL was handled. It shows KioskIssuesFragment started with an
     * IssueAction for the issue.
     */
    private fun openIssueDetailOrDialog(issue: Issue) {
        if (kioskConfigurationManager.isIssueDetailEnabled && !isKioskOnlyMode()) {
            val issueAction = IssueAction(issue)
            kioskContext.showFragment(KioskIssuesFragment.newInstanceWithAction(issueAction))
        } else {
            showErrorDialogForIssue()
        }
    }

    /**
     * Opens the purchase screen for a catalog issue, guarded by the same flags as the detail
     * screen and checked once before the lookup. A missing issue shows the error dialog; a failed
     * lookup is only logged.
     */
    private fun openIssuePurchase(id: String) {
        if (kioskConfigurationManager.isIssueDetailEnabled && !isKioskOnlyMode()) {
            catalogRepositoryProvider.get()
                .getIssueById(id)
                .map(IssueToOptionalMapper)
                .defaultIfEmpty(Optional.absent())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        logger.error(it) {
                            "Could not open issue purchase screen for issue with id $id"
                        }
                    },
                    onSuccess = {
                        var issue = it.orNull()
                        if (issue is PaidIssue) {
                            // A PaidIssue result is replaced by the issue it wraps, so
                            // IssuePurchaseFragment receives the inner Issue.
                            issue = issue.issue
                        }
                        if (issue is Issue) {
                            kioskContext.showFragment(IssuePurchaseFragment.newInstanceForIssue(issue))
                        } else {
                            showErrorDialogForIssue()
                            logger.warn {
                                "Issue with id $id could not be found for opening issue purchase screen."
                            }
                        }
                    }
                )
        } else {
            showErrorDialogForIssue()
        }
    }

    /**
     * Chooses the screen by publication kind. A channel publication opens the channel fragment
     * only when channels are enabled, and any other publication opens its issue list only when
     * issue detail is enabled; with the matching flag off, nothing is shown. A missing publication
     * is only logged, with no dialog. Kiosk-only mode is not checked here; handleActionUrl checks
     * it before calling.
     */
    private fun openPublicationById(id: String) {
        catalogRepositoryProvider.get().getPublicationById(id)
            .map(PublicationToOptionalMapper)
            .defaultIfEmpty(Optional.absent())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    logger.error(it) {
                        "Could not open publication by id '$id'"
                    }
                },
                onSuccess = { optionalPublication ->
                    val publication = optionalPublication.orNull()
                    if (publication == null) {
                        logger.warn("Publication with id {} could not be found.", id)
                        return@subscribeBy
                    }
                    if (ArticleBundleFactory.isChannelPublication(publication)) {
                        if (kioskConfigurationManager.isChannelsEnabled) {
                            kioskContext.showFragment(kioskFragmentFactory.createChannelFragment(id))
                        }
                    } else {
                        if (kioskConfigurationManager.isIssueDetailEnabled) {
                            kioskContext.showFragment(KioskIssuesFragment.newInstanceForPublication(id))
                        }
                    }
                }
            )
    }

    /**
     * Does nothing when no activity is current. The dialog has only an OK button with a null
     * listener, so pressing it just closes the dialog.
     */
    private fun showErrorDialogForIssue() {
        val activity = currentActivity
        if (activity != null) {
            AlertDialog.Builder(activity, StyleResources.dialogTheme)
                .setMessage(StringResources.error_issue_not_available)
                .setNegativeButton(StringResources.dialog_ok, null)
                .show()
        }
    }

    /**
     * Used on the not-found paths for an id, where only the requested id string exists and no
     * issue object does.
     */
    private fun trackIssueOpened(issueId: String) {
        val event = TrackIssueOpenedEvent(issueId)
        trackingService.trackEvent(event)
    }

    /**
     * Only a PurpleProgressDialogFragment with result code 0 has an effect: the lookup stored
     * under its progressId is removed and disposed, so none of that lookup's success or completion
     * callbacks run afterwards. Other fragments and codes are only logged.
     */
    override fun onDialogFragmentResult(fragment: DialogFragment, resultCode: Int) {
        logger.debug {
            "onDialogFragmentDismiss[fragment=$fragment, resultCode=$resultCode]"
        }
        if (fragment is PurpleProgressDialogFragment) {
            if (resultCode == 0) {
                progressTasks.remove(fragment.progressId)?.dispose()
            }
        }
    }

    /**
     * All matchers are created up front, but each is tested only when its branch is reached.
     * Branches are tried top to bottom, and the first that applies decides the result, so their
     * order settles which action wins when a URL fits more than one pattern.
     */
    override fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        val uri = actionUrl.uri
        val uriString = uri.toString()
        val openIssueMatchResult = PurpleUri.PATTERN_OPEN_ISSUE.matcher(uriString)
        val openIssueAndPageMatchResult = PurpleUri.PATTERN_OPEN_ISSUE_AND_PAGE.matcher(uriString)
        val openIssueByExternalMatchResult = PurpleUri.PATTERN_OPEN_ISSUE_BY_EXTERNAL_ID.matcher(uriString)
        val openIssueDetailMatchResult = PurpleUri.PATTERN_OPEN_ISSUE_DETAIL.matcher(uriString)
        val openIssuePurchaseMatchResult = PurpleUri.PATTERN_OPEN_ISSUE_PURCHASE.matcher(uriString)
        val purchaseMatchResult = PurpleUri.PATTERN_PURCHASE.matcher(uriString)
        val openHomeMatchResult = PurpleUri.PATTERN_OPEN_HOME.matcher(uriString)
        val openPublicationMatchResult = PurpleUri.PUBLICATION_PATTERN.matcher(uriString)
        val isKioskOnlyMode = kioskConfigurationManager.isKioskOnlyMode
        // Channels and issue detail are both suppressed in kiosk-only mode, whatever their own
        // flags say.
        val showChannels = kioskConfigurationManager.isChannelsEnabled && !isKioskOnlyMode
        val showIssueDetail = kioskConfigurationManager.isIssueDetailEnabled && !isKioskOnlyMode
        val isEntitlementEnabled = kioskConfigurationManager.isEntitlementEnabled
        // Entitlement URLs are accepted whenever the app is not in kiosk-only mode, and in
        // kiosk-only mode only when entitlement is enabled. Example: kiosk-only true with
        // entitlement false gives false, so ACTION_OPEN_ENTITLEMENT falls through to the later
        // branches.
        val possibleEntitlementUrl = !isKioskOnlyMode || kioskConfigurationManager.isEntitlementEnabled

        val isHandled = if (possibleEntitlementUrl && PurpleUri.ACTION_OPEN_ENTITLEMENT.matcher(uriString).matches()) {
            kioskContext.showFragment(kioskFragmentFactory.createEntitlementFragment())
            true
        } else if (showChannels && PurpleUri.ACTION_OPEN_CHANNEL.matcher(uriString).matches()) {
            kioskContext.showFragment(kioskFragmentFactory.createChannelFragment())
            true
        } else if (showIssueDetail && PurpleUri.ACTION_OPEN_LOCAL_ISSUES.matcher(uriString).matches()) {
            kioskContext.showFragment(KioskIssuesFragment.newInstance())
            true
        } else if (
            openHomeMatchResult.matches() &&
            !(uriString.startsWith(kioskConfigurationManager.initialScreenUrl, true))
        ) {
            // The home URL is redirected to the configured initial screen URL, and the result of
            // that nested handling is returned. The case-insensitive startsWith check skips this
            // branch when the URL already begins with the initial screen URL, so the redirect does
            // not feed its own target back in.
            actionUrlManager.handleActionUrl(kioskConfigurationManager.initialScreenUrl)
        } else if (openPublicationMatchResult.matches() && !isKioskOnlyMode) {
            // The first capture group of PUBLICATION_PATTERN is used as the publication id.
            val id = openPublicationMatchResult.group(1)
            openPublicationById(id)
            true
        } else if (showIssueDetail && openIssueDetailMatchResult.matches()) {
            // The captured value may be an alias form, which PATTERN_BY_ALIAS separates out; only
            // the alias is URL-decoded, and anything else is used as a raw id.
            val idOrAlias = openIssueDetailMatchResult.group(1)
            val aliasMatchResult = PurpleUri.PATTERN_BY_ALIAS.matcher(idOrAlias)
            if (aliasMatchResult.matches()) {
                val alias = Uri.decode(aliasMatchResult.group(1))
                openIssueDetailByAlias(alias = alias)
            } else {
                openIssueDetailById(idOrAlias)
            }
            true
        } else if (showIssueDetail && openIssuePurchaseMatchResult.matches()) {
            val id = openIssuePurchaseMatchResult.group(1)
            // A null group, from a first group that did not take part in the match, leaves the URL
            // unhandled.
            if (id != null) {
                openIssuePurchase(id)
                true
            } else {
                false
            }
        } else if (purchaseMatchResult.matches()) {
            val productId = purchaseMatchResult.group(1)
            // The purchase needs a live activity. Without one the request is dropped with a
            // warning, but the URL still counts as handled.
            val activity = currentActivity
            if (activity != null) {
                purchasesManager.purchase(activity, productId)
            } else {
                logger.warn("No activity available for purchase: {}", productId)
            }
            true
        } else if (isEntitlementEnabled && PurpleUri.ENTITLEMENT_LOGIN.matcher(uriString).matches()) {
            kioskContext.showFragment(kioskFragmentFactory.createLoginFragment(LoginMode.MANUAL_LOGIN))
            true
        } else if (
            isEntitlementEnabled && PurpleUri.PATTERN_START_OAUTH_LOGIN.matcher(uriString).matches()
        ) {
            // The URL counts as handled even when OAuth is off, so the login request is not passed
            // on.
            if (kioskConfigurationManager.isOauthLoginEnabled) {
                val successUrl: String? = uri.getQueryParameter("success_url")
                // The login URL is the configured manager URL plus the path segments entitlement,
                // oauth and login, the common parameters from purpleManagerRequestUrlBuilder, and
                // successURL copied from the action URL's success_url when that is non-empty.
                val purpleManagerUri = Uri.parse(kioskConfigurationManager.purpleManagerUrl)
                val loginUriBuilder = purpleManagerUri.buildUpon()
                    .appendPath("entitlement")
                    .appendPath("oauth")
                    .appendPath("login")
                purpleManagerRequestUrlBuilder.appendParameters(loginUriBuilder)
                if (!successUrl.isNullOrEmpty()) {
                    loginUriBuilder.appendQueryParameter("successURL", successUrl)
                }
                // External url: login
                val loginUri = loginUriBuilder.build()
                IntentUtils.openExternalUrl(
                    currentActivity,
                    loginUri.toString(),
                    Intent.FLAG_ACTIVITY_NEW_TASK,
                    Intent.FLAG_ACTIVITY_NO_HISTORY
                )
            } else {
                logger.warn("Ignoring oauth login request for app without oauth entitlement")
            }
            true
        } else if (openIssueByExternalMatchResult.matches()) {
            // The external id is URL-decoded before lookup, while the full URI is passed along so
            // its query can supply fallback_url and target.
            val externalId = Uri.decode(openIssueByExternalMatchResult.group(1))
            openIssueByExternalId(externalId, uri)
            true
        } else if (
            openIssueMatchResult.matches() &&
            handleOpenIssue(uri, openIssueMatchResult, openIssueAndPageMatchResult)
        ) {
            // Reached only when handleOpenIssue returned true. For the id current it returns
            // false, and evaluation moves on to the resource branch.
            true
        } else if (PurpleUri.ACTION_OPEN_RESOURCE.matcher(uriString).matches()) {
            // Destructuring uses the componentN functions of the parsed value, so these seven
            // names take their values by position, not by name.
            val (resourcePath, title, displayMode, menuButton, shareButton, overflowButton, ignoreHistory) =
                ResourceActionUrl.parse(actionUrl)

            val resourceUrl = Uri.Builder()
                .scheme("resource")
                .authority("dynamic")
                .encodedPath(Uri.encode(resourcePath, "/"))
                .encodedQuery(uri.encodedQuery)
                .encodedFragment(uri.encodedFragment)
                .build()
                .toString()

            // EMBEDDED shows the resource as a fragment through kioskContext; MODAL starts
            // InAppBrowserActivity from the current activity.
            when (displayMode) {
                DisplayMode.EMBEDDED -> {
                    // The embedded fragment gets both the original action URL string and the
                    // rewritten resource URL.
                    val fragment = WebViewFragment.newInstance(
                        uriString,
                        resourceUrl,
                        title,
                        menuButton,
                        shareButton,
                        ignoreHistory,
                        overflowButton,
                    )
                    kioskContext.showFragment(fragment)
                }

                DisplayMode.MODAL -> {
                    val activity = purpleActivityTracker.currentActivity
                    if (activity != null) {
                        val intent = InAppBrowserActivity.createIntent(
                            activity,
                            resourceUrl,
                            title,
                            menuButton,
                            shareButton,
                            ignoreHistory,
                            overflowButton,
                            false
                        )
                        activity.startActivity(intent)
                    } else {
                        logger.warn("No activity available to open new activity")
                        // This return exits handleActionUrl directly with false, skipping the
                        // final true, so the URL is reported as unhandled when no activity exists.
                        return false
                    }
                }
            }
            true
        } else {
            // No pattern applied, so the URL is reported as not handled here.
            false
        }
        return isHandled
    }

    /**
     * Opens the issue matched by an open issue action url.
     * Returns false for "current", so that the remaining handlers are checked.
     */
    private fun handleOpenIssue(
        uri: Uri,
        openIssueMatchResult: Matcher,
        openIssueAndPageMatchResult: Matcher,
    ): Boolean {
        // With the page pattern the whole URI is always forwarded. With only the plain pattern it
        // is forwarded when it has a non-empty fragment, and otherwise null is passed, so the
        // content bundle gets no URI.
        val idOrAlias: String
        val actionUri: Uri?
        if (openIssueAndPageMatchResult.matches()) {
            idOrAlias = openIssueAndPageMatchResult.group(1)
            actionUri = uri
        } else {
            idOrAlias = openIssueMatchResult.group(1)
            actionUri = if (uri.fragment.isNullOrEmpty()) null else uri
        }
        // Example: when the captured value fits PATTERN_BY_ALIAS, its group is URL-decoded, so an
        // alias written with %20 is looked up with a space.
        val aliasMatchResult = PurpleUri.PATTERN_BY_ALIAS.matcher(idOrAlias)
        return if (aliasMatchResult.matches()) {
            val alias = Uri.decode(aliasMatchResult.group(1))
            openIssueByAlias(alias, actionUri)
            true
        } else if (idOrAlias != "current") {
            openIssueById(idOrAlias, actionUri)
            true
        } else {
            false
        }
    }

    /**
     * Adds this instance to actionUrlManager so that the manager can pass action URLs to
     * handleActionUrl.
     */
    fun registerActionUrlHandler() {
        actionUrlManager.addActionUrlHandler(this)
    }

    /** The handler is no screen: it leaves the bars as they are. */
    override fun getScreenConfig(): ScreenConfig? = null

    /**
     * Connects ProgressTask callbacks to a PurpleProgressDialogFragment. The dialog is shown under
     * the progressId tag and found again by that tag to dismiss it, so onFinish only touches the
     * dialog of its own lookup. With a null fragmentManager, both callbacks only log.
     */
    private class ProgressTaskListener(
        private val fragmentManager: FragmentManager?,
        private val progressId: String,
    ) : ProgressTask.Listener {
        override fun onStart() {
            logger.debug {
                "Start progress[fragmentManager=$fragmentManager,progressId=$progressId]"
            }
            if (fragmentManager != null) {
                PurpleProgressDialogFragment.newInstance().show(fragmentManager, progressId)
            }
        }

        override fun onFinish() {
            logger.debug {
                "Finish progress[fragmentManager=$fragmentManager,progressId=$progressId]"
            }
            // The safe cast skips a fragment of another type under that tag. If no dialog was ever
            // shown, findFragmentByTag yields null and nothing is dismissed.
            val fragment = fragmentManager?.findFragmentByTag(progressId) as? PurpleProgressDialogFragment
            fragment?.dismiss()
        }
    }

    /**
     * In kiosk-only mode findIssueByAlias is tried first, and loadIssueByAlias only when it yields
     * nothing; otherwise load comes first and find is the fallback. switchIfEmpty reacts only to
     * emptiness, so an error from the first source ends the Maybe without trying the second.
     */
    private fun getIssueByAlias(alias: String): Maybe<KioskIssue> {
        return if (kioskConfigurationManager.isKioskOnlyMode) {
            downloadableIssueService.findIssueByAlias(alias)
                .switchIfEmpty(downloadableIssueService.loadIssueByAlias(alias))
        } else {
            downloadableIssueService.loadIssueByAlias(alias)
                .switchIfEmpty(downloadableIssueService.findIssueByAlias(alias))
        }
    }

    /**
     * Uses the same ordering and error behaviour as getIssueByAlias, keyed by external id.
     */
    private fun getIssueByExternalId(externalId: String): Maybe<KioskIssue> {
        return if (kioskConfigurationManager.isKioskOnlyMode) {
            downloadableIssueService.findIssueByExternalId(externalId)
                .switchIfEmpty(downloadableIssueService.loadIssueByExternalId(externalId))
        } else {
            downloadableIssueService.loadIssueByExternalId(externalId)
                .switchIfEmpty(downloadableIssueService.findIssueByExternalId(externalId))
        }
    }

    /**
     * In kiosk-only mode loadIssuesByIds is tried first; its errors are logged and replaced by an
     * empty list, the first issue in the list wins, and fetchIssueById is asked only when the list
     * is empty. Outside kiosk-only mode fetchIssueById comes first, and loadIssuesByIds is the
     * fallback without error replacement, so its errors reach onError. Example: in kiosk-only mode
     * a failing loadIssuesByIds yields an empty list, then an empty firstElement, so
     * fetchIssueById decides.
     */
    private fun getIssueById(id: String): Maybe<KioskIssue> {
        return if (kioskConfigurationManager.isKioskOnlyMode) {
            downloadableIssueService.loadIssuesByIds(listOf(id))
                .doOnError(RemoteIssueErrorLogger)
                .onErrorReturnItem(emptyList<KioskIssue>())
                .flattenAsObservable(RemoteIssueListMapper)
                .firstElement()
                .switchIfEmpty(downloadableIssueService.fetchIssueById(id))
        } else {
            downloadableIssueService.fetchIssueById(id)
                .switchIfEmpty(
                    downloadableIssueService.loadIssuesByIds(listOf(id))
                        .flattenAsObservable(LocalIssueListMapper)
                        .firstElement()
                )
        }
    }

    /**
     * The KLogging companion provides the logger used by this class, the nested listener and the
     * mapper objects.
     */
    companion object LOG : KLogging()

    /**
     * Used with doOnError so the failure is logged before onErrorReturnItem hides it from
     * subscribers.
     */
    private object RemoteIssueErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            logger.error(t) { "Error loading remote issue: ${t.message}" }
        }
    }

    /**
     * An identity mapping from List to Iterable for flattenAsObservable, which then emits the
     * issues one at a time so firstElement can take the first.
     */
    private object RemoteIssueListMapper : Function<List<KioskIssue>, Iterable<KioskIssue>> {
        override fun apply(it: List<KioskIssue>): Iterable<KioskIssue> {
            return it
        }
    }

    /**
     * Performs the same identity mapping as RemoteIssueListMapper, used on the fallback branch of
     * getIssueById outside kiosk-only mode.
     */
    private object LocalIssueListMapper : Function<List<KioskIssue>, Iterable<KioskIssue>> {
        override fun apply(it: List<KioskIssue>): Iterable<KioskIssue> {
            return it
        }
    }

    /**
     * Wraps each emitted issue so that, together with defaultIfEmpty(Optional.absent()), a Single
     * can carry either a found or a missing result.
     */
    private object IssueToOptionalMapper : Function<Issue, Optional<Issue>> {
        override fun apply(it: Issue): Optional<Issue> = Optional.fromNullable(it)
    }

    /**
     * Performs the same wrapping as IssueToOptionalMapper, used for the catalog lookup by alias in
     * openIssueDetailByAlias.
     */
    private object CatalogIssueToOptionalMapper : Function<Issue, Optional<Issue>> {
        override fun apply(it: Issue): Optional<Issue> = Optional.fromNullable(it)
    }

    /**
     * Wraps a found publication so the Single in openPublicationById carries Optional.absent when
     * the catalog returns nothing.
     */
    private object PublicationToOptionalMapper : Function<Publication, Optional<Publication>> {
        override fun apply(it: Publication): Optional<Publication> = Optional.fromNullable(it)
    }
}

package com.raltalor.purple.android.kiosk.purple

import android.net.Uri
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue

/**
 * An issue's info card as its [KioskIssueInfoViewController] drives it: title, cover, description,
 * the main (buy, download, open) button, download progress and status, badges, and the screens and
 * dialogs the card's actions lead to.
 */
interface IssueInfoView {

    /** Where the card is shown, which decides what its main button does. */
    enum class DisplayMode {
        KIOSK,
        PREVIEW,
        PURCHASE,
        PURCHASE_SUBSCRIPTION
    }

    fun getString(@StringRes resId: Int): String

    fun getQuantityString(@PluralsRes resId: Int, quantity: Int, vararg formatArgs: Any): String

    fun setTitle(issueName: String?, publicationName: String?)

    fun setIssueDescription(description: CharSequence)

    fun setCoverImage(uri: Uri)

    fun hideCoverImage()

    fun setControlButtonText(@StringRes resId: Int)

    fun setControlButtonText(text: String?)

    fun setControlButtonEnabled(enabled: Boolean)

    fun showControlButton()

    fun hideControlButton()

    fun useDownloadButtonStyle()

    fun useOpenButtonStyle()

    /** The button beside the main button: the download's pause/resume, or the downloaded issue's delete. */
    fun showSecondaryActions()

    fun setSecondaryActionText(@StringRes resId: Int)

    fun hideSecondaryActions()

    fun showDownloadProgress()

    fun showQueuedProgress()

    fun hideProgress()

    fun setDownloadProgress(progress: Int)

    fun showStatusText()

    fun hideStatusText()

    fun showComingSoonBadge()

    fun showUpdateBadge()

    fun hideBadge()

    fun showSubscriptionBanner()

    fun hideSubscriptionBanner()

    fun showIssueDetails(issue: Issue)

    fun showIssueFragment(issue: Issue)

    fun showPreviewPurchase(issue: Issue)

    fun showPurchaseRequiredDialog(issue: Issue, purchaseOptionsAvailable: Boolean, purchaseMode: Boolean)

    fun purchaseProduct(productId: String)

    fun openIssue(issue: Issue)

    /**
     * For a download that will remove the downloads of issues read earlier (see
     * CleanupWarningDialog).
     */
    fun showCleanupWarning(issue: Issue)

    fun showNotEnoughSpaceError(error: Throwable)

    fun showPackageNotFoundError()

    fun showDownloadError()

    fun showBillingUnavailableError()
}

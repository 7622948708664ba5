package com.raltalor.purple.android.kiosk.purple

import android.net.Uri
import android.text.TextUtils
import com.google.common.base.Joiner
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption
import com.raltalor.purple.android.commons.network.PurpleManagerRequestUrlBuilder
import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.util.url.appendQueryParameters

/**
 * Builds the url for package download requests.
 *
 * This class adds the required data to the url for validation the user's entitlements.
 *
 * @param subscriptionCodesManager The [SubscriptionCodesManager] that manages the subscription codes.
 * @param purpleManagerRequestUrlBuilder The [PurpleManagerRequestUrlBuilder] that builds the urls.
 * @param entitlementManager The [EntitlementManager] that manages the entitlements.
 */
class PurchaseAwareUrlBuilder(
    private val subscriptionCodesManager: SubscriptionCodesManager,
    private val purpleManagerRequestUrlBuilder: PurpleManagerRequestUrlBuilder,
    private val entitlementManager: EntitlementManager
) : IssueContentUrlBuilder {

    /**
     * Non-catalog issues get the plain content url with no purchase parameters.
     */
    override fun buildUrl(downloadableIssue: KioskIssue, issueContentUrl: String): Uri {
        val contentPackageUriBuilder = purpleManagerRequestUrlBuilder.createUriBuilder(issueContentUrl)

        if (downloadableIssue is CatalogIssue) {
            val purchaseOptions = downloadableIssue.purchaseOptions
            val params: Map<String, String> = when {
                // Entitlement is checked before subscription codes, so an issue offering both
                // sends only the entitlement receipt. The receipt is asserted non-null and throws
                // if the entitlement manager has none.
                purchaseOptions.contains(CatalogPurchaseOption.ENTITLEMENT) -> mapOf(
                    "providerType" to "entitlement",
                    "receipt" to entitlementManager.receipt!!
                )
                // All known codes are joined with commas and HTML-encoded, for example codes "A1"
                // and "B2" give receipt "A1,B2"; with no codes the receipt is an empty string.
                purchaseOptions.contains(CatalogPurchaseOption.SUBSCRIPTION_CODE) -> mapOf(
                    "providerType" to "subscriptionCode",
                    "receipt" to TextUtils.htmlEncode(Joiner.on(',')
                        .join(subscriptionCodesManager.subscriptionCodes
                            .map { it.code }))
                )
                else -> emptyMap()
            }
            contentPackageUriBuilder.appendQueryParameters(params)
        }
        return contentPackageUriBuilder.build()

    }

}

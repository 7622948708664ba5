/*
 * Builds the download URL for a PackageBundle. It looks up the bundle's issue id in the Database
 * as a full issue, then as a preview, and then falls back to promo content, blocking until a
 * result arrives. The first path segment depends on whether the result is PromoContent. The app
 * id, package id and version follow it. IssueContentUrlBuilder then adds its parameters to the
 * final URL.
 */
package com.raltalor.purple.android.kiosk.purple

import com.google.common.base.Optional
import com.raltalor.purple.android.content.ContentSettings
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.catalog.PromoContent
import com.raltalor.purple.android.kiosk.purple.model.issueId
import com.raltalor.purple.android.storage.db.Database
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Resolves the package url based on the [Database] repository and the [KioskConfigurationManager].
 *
 * @param kioskRepository The [Database] used to find the required [KioskIssue].
 * @param kioskConfigurationManager The [KioskConfigurationManager] used to find the package content url.
 * @param issueContentUrlBuilder The [IssueContentUrlBuilder] used to build the issue content url.
 */
class KioskPackageUrlResolver(
    private val kioskRepository: Database,
    private val kioskConfigurationManager: KioskConfigurationManager,
    private val issueContentUrlBuilder: IssueContentUrlBuilder
) : ContentSettings {

    override fun resolve(packageBundle: PackageBundle): HttpUrl {
        val contentId = packageBundle.contentId
        val issue = kioskRepository.getIssue(contentId.issueId).cast(KioskIssue::class.java)
        val issuePreview = kioskRepository.getPreviewIssue(contentId.issueId).cast(KioskIssue::class.java)

        // The fallbacks run in order: issue, then preview, then promo. subscribeOn only moves the
        // upstream work to io, and blockingGet still blocks the caller. If all three steps are
        // empty, the result is null and an IllegalStateException is thrown.
        val downloadableIssue = issue
            .switchIfEmpty(issuePreview)
            .switchIfEmpty(
                kioskRepository
                    .getPromoContents()
                    .flatMapMaybe(OptionalIssueUnwrapper)
            )
            .subscribeOn(Schedulers.io())
            .blockingGet()
            ?: throw IllegalStateException("No issue found for content id: $contentId")
        val baseUrl = kioskConfigurationManager.baseUrl
        // toHttpUrl throws IllegalArgumentException if the configured baseUrl is not a valid http
        // or https URL.
        val issueUrlBuilder = baseUrl.toHttpUrl().newBuilder()

        // A PromoContent result gives base/promo/appId/id/version; any other issue gives
        // base/packages/appId/id/version.
        val firstSubPath = downloadableIssue.let {
            when (it) {
                is PromoContent -> "promo"
                else -> "packages"
            }
        }

        // addPathSegment percent-encodes each value, so a slash inside an id stays within one
        // segment.
        issueUrlBuilder.addPathSegment(firstSubPath)
        issueUrlBuilder.addPathSegment(kioskConfigurationManager.appId)
        issueUrlBuilder.addPathSegment(packageBundle.id)
        issueUrlBuilder.addPathSegment(packageBundle.version.toString())

        val issueUrl = issueUrlBuilder.toString()
        val buildUrl = issueContentUrlBuilder.buildUrl(downloadableIssue, issueUrl)

        // The Uri goes back through its string form into HttpUrl, which throws if the built Uri is
        // not a valid http or https URL.
        return buildUrl.toString().toHttpUrl()
    }

    /**
     * Turns the Optional emitted by getPromoContents into a Maybe: a present value is emitted, and
     * an absent value completes empty so that resolve's null check applies.
     */
    private object OptionalIssueUnwrapper : Function<Optional<PromoContent>, MaybeSource<out KioskIssue>> {
        override fun apply(it: Optional<PromoContent>): MaybeSource<out KioskIssue> {
            return if (it.isPresent) Maybe.just(it.get()) else Maybe.empty()
        }

    }

}

package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.catalog.graphql.GraphQlCatalogRepository
import com.raltalor.purple.android.content.ContentSettings
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issueId
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Resolves the url of a package using the issues of the [GraphQlCatalogRepository].
 *
 * @param catalogRepository The [GraphQlCatalogRepository] that is used to find the required [KioskIssue] object.
 * @param kioskConfigurationManager The [KioskConfigurationManager] that is used to find the package content url.
 * @param issueContentUrlBuilder The [IssueContentUrlBuilder] that is used to build the package urls.
 */
class PackageContentUrlResolver(
    private val catalogRepository: GraphQlCatalogRepository,
    private val kioskConfigurationManager: KioskConfigurationManager,
    private val issueContentUrlBuilder: IssueContentUrlBuilder
) : ContentSettings {

    /**
     * Throws IllegalStateException when neither a full nor a preview issue exists for the bundle's
     * issue id.
     */
    override fun resolve(packageBundle: PackageBundle): HttpUrl {
        val contentId = packageBundle.contentId
        // A full issue is preferred; the preview is looked up only when that returns null.
        val issue: KioskIssue = catalogRepository.findIssueById(
            contentId.issueId
        )
            ?: catalogRepository.findPreviewIssueById(
                contentId.issueId
            )
            ?: throw IllegalStateException("No issue found for content id: $contentId")
        val baseUrl = kioskConfigurationManager.baseUrl
        val issueUrlBuilder = baseUrl.toHttpUrl().newBuilder()
        // The path is <baseUrl>/packages/<appId>/<bundle id>/<version>, for example
        // .../packages/app1/pkg9/3.
        issueUrlBuilder.addPathSegment("packages")
        issueUrlBuilder.addPathSegment(kioskConfigurationManager.appId)
        issueUrlBuilder.addPathSegment(packageBundle.id)
        issueUrlBuilder.addPathSegment(packageBundle.version.toString())
        val issueUrl = issueUrlBuilder.toString()
        // Purchase parameters are appended by the builder, and the result is converted back to
        // HttpUrl.
        val buildUrl = issueContentUrlBuilder.buildUrl(issue, issueUrl)
        return buildUrl.toString().toHttpUrl()
    }
}

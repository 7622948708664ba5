/*
 * Looks up kiosk issues through a GraphQlCatalogRepository and returns them as KioskIssue streams.
 * The find methods query fetchIssues by alias or external id on the io scheduler and resolve only
 * the first item returned. The load methods cast single lookups, and fetchIssueById falls back to
 * a preview lookup. loadIssuesByIds resolves a whole id list, taking either an issue's preview or
 * the issue itself, and skips entries that offer no packages.
 */
package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.catalog.graphql.GraphQlCatalogRepository
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class GraphQlIssueRepository(private val graphQLCatalogRepository: GraphQlCatalogRepository) : DownloadableIssueService {
    override fun findIssueByAlias(alias: String): Maybe<KioskIssue> {
        return graphQLCatalogRepository
            .fetchIssues(aliases = listOf(alias))
            .subscribeOn(Schedulers.io())
            .flatMapMaybe { response ->
                val databaseCatalogIssue = response.items
                    .firstOrNull()
                // Only the first item of the response is resolved and any further matches are
                // ignored; an empty item list ends in Maybe.empty() instead of an error.
                databaseCatalogIssue?.let { graphQLCatalogRepository.resolveIssue(it) }?.toMaybe()?.cast(KioskIssue::class.java)
                    ?: Maybe.empty()
            }
    }

    override fun fetchIssueById(issueId: String): Maybe<KioskIssue> {
        val localIssue: Maybe<KioskIssue> = graphQLCatalogRepository.issueById(issueId).cast(KioskIssue::class.java)
        val previewIssue = graphQLCatalogRepository.previewIssueById(issueId)

        // previewIssueById is subscribed only when issueById completes without a value; an error
        // from issueById passes through without falling back.
        return localIssue.switchIfEmpty(previewIssue)
    }

    override fun loadIssueByAlias(alias: String): Maybe<KioskIssue> {
        return graphQLCatalogRepository.issueByAlias(alias).cast(KioskIssue::class.java)
    }

    override fun loadIssueByExternalId(externalId: String): Maybe<KioskIssue> {
        return graphQLCatalogRepository.issueByExternalId(externalId).cast(KioskIssue::class.java)
    }

    override fun findIssueByExternalId(externalId: String): Maybe<KioskIssue> {
        return graphQLCatalogRepository
            .fetchIssues(externalIds = listOf(externalId))
            .subscribeOn(Schedulers.io())
            .flatMapMaybe { response ->
                val databaseCatalogIssue = response.items
                    .firstOrNull()
                databaseCatalogIssue?.let { graphQLCatalogRepository.resolveIssue(it) }?.toMaybe()?.cast(KioskIssue::class.java)
                    ?: Maybe.empty()
            }
    }
    override fun loadIssuesByIds(issueIds: List<String>): Single<List<KioskIssue>> {
        // fromCallable defers the issuesByIds call until subscription, so it runs on the io
        // scheduler rather than on the caller's thread.
        return Single
            .fromCallable { graphQLCatalogRepository.issuesByIds(issueIds) }
            .subscribeOn(Schedulers.io())
            .flattenAsObservable { e -> e }
            .flatMapMaybe { databaseCatalogIssue ->
                val previewIssue = databaseCatalogIssue.previewIssue
                when {
                    // The preview wins only when the caller asked for its id and it has packages.
                    // For example, ids ["a","p"], where issue a carries preview p with packages,
                    // yield p resolved in place of a.
                    previewIssue != null && issueIds.contains(previewIssue.id) && previewIssue.packages.isNotEmpty() -> {
                        graphQLCatalogRepository.resolvePreviewIssue(previewIssue).toMaybe().cast(KioskIssue::class.java)
                    }
                    databaseCatalogIssue.isAvailable && databaseCatalogIssue.packages.isNotEmpty() -> {
                        graphQLCatalogRepository.resolveIssue(databaseCatalogIssue).toMaybe().cast(KioskIssue::class.java)
                    }
                    else -> {
                        // Dropped entries make the list shorter than issueIds, and flatMapMaybe
                        // merges results in completion order, not in input order.
                        Maybe.empty()
                    }
                }
            }
            .toList()
    }
}

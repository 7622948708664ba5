package com.raltalor.purple.android.catalog.graphql

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssueDao
import com.raltalor.purple.android.catalog.db.catalog.CatalogItem
import com.raltalor.purple.android.catalog.db.catalog.CatalogPackage
import com.raltalor.purple.android.catalog.db.catalog.CatalogPreviewIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption
import com.raltalor.purple.android.catalog.type.PurchaseOption
import com.raltalor.purple.android.catalog.type.ReceiptInput
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.response.Issue
import com.raltalor.purple.android.response.IssuesQuery
import com.raltalor.purple.android.response.PackageData
import com.raltalor.purple.android.response.PreviewIssue
import com.raltalor.purple.android.response.PreviewIssuesQuery
import com.raltalor.purple.android.response.PropertyData
import com.raltalor.purple.android.response.PurchaseOptionsQuery
import com.raltalor.purple.android.response.ReceiptsResponse
import com.raltalor.purple.android.response.ThumbnailData
import com.raltalor.purple.android.response.ValidateReceiptsMutation
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The GraphQL catalog: asks the catalog API (through Apollo) for issues, preview issues and the
 * user's purchase options, and has it validate store receipts. The issues it fetches are kept in
 * the local catalog, where the kiosk looks them up; a looked-up issue comes resolved, with its
 * content bundles, assets, properties and preview issue.
 */
class GraphQlCatalogRepository(
    private val apolloClient: ApolloClient,
    private val catalogDao: CatalogIssueDao
) {

    /** The issues found by [fetchIssues], as the local catalog keeps them. */
    class FetchedIssues(val items: List<CatalogIssue>)

    /** The ways the user holds issues now. */
    class PurchaseOptions(val options: List<CatalogPurchaseOption>)

    /** The catalog's issues, fetched anew; they become the local catalog and come resolved, as looked-up ones do. */
    fun getIssues(): Observable<List<CatalogIssue>> =
        execute(apolloClient.query(IssuesQuery()))
            .map { data -> data.issues.map { it.toCatalogIssue() }.also { catalogDao.replaceCatalog(it) }.map(::resolve) }
            .toObservable()

    /** The issues with the aliases or external ids, fetched and kept in the local catalog. */
    fun fetchIssues(aliases: List<String>? = null, externalIds: List<String>? = null): Single<FetchedIssues> =
        execute(apolloClient.query(IssuesQuery(aliases, externalIds)))
            .map { data -> FetchedIssues(data.issues.map { it.toCatalogIssue() }.also { catalogDao.putIssues(it) }) }

    /**
     * The database is read when this is subscribed to; no scheduler is set here, so the caller
     * picks the thread.
     */
    fun resolveIssue(issue: CatalogIssue): Single<CatalogIssue> = Single.fromCallable { resolve(issue) }

    fun resolvePreviewIssue(previewIssue: CatalogPreviewIssue): Single<CatalogPreviewIssue> =
        Single.fromCallable { resolve(previewIssue) }

    /**
     * Empty when the local catalog has no issue with the id; the API is not asked.
     */
    fun issueById(issueId: String): Maybe<CatalogIssue> = local { catalogDao.getIssueById(issueId)?.let(::resolve) }

    fun issueByAlias(alias: String): Maybe<CatalogIssue> = local { catalogDao.getIssueByAlias(alias)?.let(::resolve) }

    fun issueByExternalId(externalId: String): Maybe<CatalogIssue> =
        local { catalogDao.getIssueByExternalId(externalId)?.let(::resolve) }

    /** The preview issue with the id from the local catalog, else from the catalog API (then kept). */
    fun previewIssueById(previewIssueId: String): Maybe<CatalogPreviewIssue> =
        local { catalogDao.getPreviewIssueById(previewIssueId) }
            .switchIfEmpty(
                execute(apolloClient.query(PreviewIssuesQuery(listOf(previewIssueId))))
                    .flatMapMaybe { data ->
                        val previewIssues = data.previewIssues.map { it.toCatalogPreviewIssue() }
                        // Kept so the next lookup finds it locally. The later resolve runs on the
                        // io thread for a local hit, on Apollo's callback thread otherwise.
                        catalogDao.insertPreviewIssues(previewIssues)
                        // The query asks for one id. An answer without a preview issue completes
                        // empty instead of failing.
                        previewIssues.firstOrNull()?.let { Maybe.just(it) } ?: Maybe.empty()
                    }
            )
            .map { resolve(it) }

    /** The local catalog's issues with the ids or with a preview issue of one of the ids; blocking. */
    fun issuesByIds(issueIds: List<String>): List<CatalogIssue> =
        catalogDao.getIssuesByIds(issueIds).onEach { it.previewIssue = catalogDao.getPreviewIssueOf(it.id) }

    /** Blocking lookups in the local catalog. */
    fun findIssueById(issueId: String): KioskIssue? = catalogDao.getIssueById(issueId)?.let(::resolve)

    /**
     * Blocking database reads, unlike the Maybe lookups above, which run on the io scheduler.
     */
    fun findPreviewIssueById(previewIssueId: String): KioskIssue? = catalogDao.getPreviewIssueById(previewIssueId)?.let(::resolve)

    /**
     * Option names that match no CatalogPurchaseOption are left out.
     */
    fun fetchPurchaseOptions(): Single<PurchaseOptions> =
        execute(apolloClient.query(PurchaseOptionsQuery()))
            .map { data -> PurchaseOptions(data.purchaseOptions.mapNotNull { it.toCatalogPurchaseOption() }) }

    /**
     * The API's answer is passed on as it came; the local catalog is not changed.
     */
    fun validateReceipts(receipts: List<ReceiptInput>): Single<ReceiptsResponse> =
        execute(apolloClient.mutate(ValidateReceiptsMutation(receipts))).map { it.validateReceipts }

    /**
     * Changes the passed issue in place: fills its content and attaches its stored preview, linked
     * back to it.
     */
    private fun resolve(issue: CatalogIssue): CatalogIssue = issue.also {
        it.fillContent()
        it.previewIssue = catalogDao.getPreviewIssueOf(it.id)?.also { preview ->
            preview.fillContent()
            preview.issue = it
        }
    }

    private fun resolve(previewIssue: CatalogPreviewIssue): CatalogPreviewIssue = previewIssue.also {
        it.fillContent()
        // The parent is a fresh database read; its previewIssue stays unset, so no cycle of
        // objects is built. Null if the catalog lacks the parent.
        it.issue = catalogDao.getIssueById(it.parentIssueId)?.also { issue -> issue.fillContent() }
    }

    /** A lookup in the local catalog, run on the io scheduler: the database is not read on the main thread. */
    private fun <T : Any> local(lookup: () -> T?): Maybe<T> = Maybe.fromCallable<T>(lookup).subscribeOn(Schedulers.io())

    /**
     * Runs the call; its data, or an error when the API answered with errors. Disposing cancels a
     * call that has not answered yet (Apollo must not cancel one that has).
     */
    private fun <D : Operation.Data> execute(call: ApolloCall<D>): Single<D> = Single.create { emitter ->
        val answered = AtomicBoolean()
        // A call that has answered is not cancelled.
        emitter.setCancellable { if (!answered.get()) call.cancel() }
        call.enqueue(object : ApolloCall.Callback<D>() {
            override fun onResponse(response: Response<D>) {
                // Set before emitting: onSuccess disposes the emitter, which runs the cancellable,
                // and that must already see the call as answered.
                answered.set(true)
                val data = response.data
                // Data that comes with errors still fails the whole call.
                if (data != null && !response.hasErrors()) {
                    emitter.onSuccess(data)
                } else {
                    // tryOnError: after disposal the error is dropped instead of going to RxJava's
                    // global error handler.
                    emitter.tryOnError(ApolloException("Catalog API errors: ${response.errors?.map { it.message }}"))
                }
            }

            override fun onFailure(e: ApolloException) {
                answered.set(true)
                emitter.tryOnError(e)
            }
        })
    }

    private fun Issue.toCatalogIssue() = CatalogIssue().also { issue ->
        issue.id = id
        issue.name = name
        issue.version = version
        issue.contentSize = contentLength
        issue.alias = alias
        issue.externalId = externalId
        issue.publicationId = publicationId
        issue.productId = productId
        issue.releaseTime = releaseTime
        issue.sortOrder = sortOrder
        issue.isLocked = isLocked
        issue.isFree = isFree
        issue.isEntitled = isEntitled
        issue.isAvailable = isAvailable
        // Option names that match no CatalogPurchaseOption are dropped.
        issue.purchaseOptions = purchaseOptions.mapNotNull { it.toCatalogPurchaseOption() }
        // Only the category names are kept.
        issue.categories = categories.map { it.name }
        // Stored as plain fields; fillContent turns them into content bundles, assets and
        // properties when the issue is resolved.
        issue.store(packages, assets, properties, thumbnails)
        issue.previewIssue = previewIssue?.let { preview ->
            CatalogPreviewIssue().also {
                it.id = preview.id
                it.name = preview.name
                it.version = preview.version
                it.contentSize = preview.contentLength
                // The nested preview takes the enclosing issue's id as its parent.
                it.parentIssueId = id
                it.store(preview.packages, preview.assets, preview.properties, preview.thumbnails)
            }
        }
    }

    /**
     * For preview issues fetched on their own; the API's issueId links each one to its parent.
     */
    private fun PreviewIssue.toCatalogPreviewIssue() = CatalogPreviewIssue().also {
        it.id = id
        it.name = name
        it.version = version
        it.contentSize = contentLength
        it.parentIssueId = issueId
        it.store(packages, assets, properties, thumbnails)
    }

    private fun CatalogItem.store(
        packages: List<PackageData>,
        assets: List<PackageData>,
        properties: List<PropertyData>,
        thumbnails: List<ThumbnailData>
    ) {
        this.packages = packages.map { CatalogPackage(it.id, it.url, it.size) }
        assetPackages = assets.map { CatalogPackage(it.id, it.url, it.size) }
        // If a property name repeats, associate keeps the last value.
        propertyValues = properties.associate { it.name to it.value }
        this.thumbnails = thumbnails.map { it.url }
    }

    /**
     * Matched by exact name. A value that matches no constant gives null, so an option the app
     * does not know does not break parsing.
     */
    private fun PurchaseOption.toCatalogPurchaseOption(): CatalogPurchaseOption? =
        CatalogPurchaseOption.values().find { it.name == rawValue }
}

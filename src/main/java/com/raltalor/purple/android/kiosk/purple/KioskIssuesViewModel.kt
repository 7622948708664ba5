/*
 * Keeps the issue list's state in LiveData and recomputes it whenever the publications, the
 * categories or the chosen filter change. Three streams are subscribed in init: publications
 * paired with categories, the sync state and the promo content, all applied on the main thread.
 * For the catalog kiosk the publications are rebuilt from the GraphQL catalog's issues by
 * catalogPublications and withIssues. update writes the filter state and the issue list together,
 * and a publication asked for before it arrives is chosen once an emission holds it. Every
 * subscription is disposed in onCleared.
 */
package com.raltalor.purple.android.kiosk.purple

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.purple.database.CatalogRepository
import com.raltalor.purple.android.kiosk.purple.model.catalog.Category
import com.raltalor.purple.android.kiosk.purple.model.catalog.IssueAsset
import com.raltalor.purple.android.kiosk.purple.model.catalog.PromoContent
import com.raltalor.purple.android.kiosk.purple.model.catalog.Property
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.response.StoreRepository
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import mu.KLogging

/**
 * The issue list's state: the kiosk's issues under the selected filter (sorted by the kiosk's sort
 * order), the filters to choose from, whether the kiosk is syncing, and the promo header.
 */
class KioskIssuesViewModel(
    storeRepository: StoreRepository,
    catalogRepository: CatalogRepository,
    kioskManager: KioskManagerImpl,
    private val issueContentManager: IssueContentManager,
    private val configurationManager: KioskConfigurationManager,
    catalogIssues: Observable<List<CatalogIssue>>? = null
) : ViewModel() {

    /** The filters offered and the one chosen. */
    class FilterState(val filters: List<IssueFilter>, val selectedFilter: IssueFilter)

    /** The issues the list shows and the filter that chose them. */
    class IssuesState(val issues: List<Issue>, val filter: IssueFilter)

    /** The promo content for the header, and whether it is shown. */
    class PromoState(val promo: PromoContent?, val isPromoVisible: Boolean)

    /**
     * Holds all three subscriptions, so onCleared ends them together.
     */
    private val disposables = CompositeDisposable()
    /**
     * Mutable only here; the getters below hand them out as read-only LiveData.
     */
    private val filterState = MutableLiveData<FilterState>()
    private val issuesState = MutableLiveData<IssuesState>()
    private val loadingState = MutableLiveData<Boolean>()
    private val promoState = MutableLiveData<PromoState>()

    /**
     * Empty until the first emission; a Category filter chosen before categories arrive is reset
     * to All by update.
     */
    private var publications: List<Publication> = emptyList()
    private var categories: List<Category> = emptyList()
    private var selectedFilter: IssueFilter = IssueFilter.All
    /**
     * A publication asked for before it was in the kiosk; tried again on each emission until
     * found.
     */
    private var pendingPublicationId: String? = null

    init {
        // The catalog kiosk lists the GraphQL catalog's issues by publication (named as the kiosk names it, if it does).
        val kioskPublications = if (catalogIssues == null) storeRepository.getPublications() else
            Observable.combineLatest(storeRepository.getPublications().startWith(emptyList<Publication>()), catalogIssues, ::catalogPublications)
        // switchMapSingle drops a categories read still pending for an older publications list, so
        // only the newest pair is applied.
        disposables += kioskPublications
            .switchMapSingle { publications -> catalogRepository.getCategories().map { publications to it } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (publications, categories) ->
                this.publications = publications
                this.categories = categories
                // With a pending id, selectPublication decides: it updates only once the
                // publication is found, so until then this emission changes no LiveData.
                pendingPublicationId?.let { selectPublication(it) } ?: update()
            }, { logger.error("Could not read the kiosk's issues", it) })
        disposables += kioskManager.observeSyncState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { loadingState.value = it is KioskSyncState.InProgress }
        disposables += storeRepository.getPromoContent()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ promoState.value = PromoState(it.orNull(), it.isPresent) },
                { logger.error("Could not read the kiosk's promo content", it) })
    }

    fun getFilterState(): LiveData<FilterState> = filterState

    fun getIssuesState(): LiveData<IssuesState> = issuesState

    fun getLoadingState(): LiveData<Boolean> = loadingState

    fun getPromoState(): LiveData<PromoState> = promoState

    fun selectFilter(filter: IssueFilter) {
        // Choosing the current filter again publishes nothing.
        if (filter != selectedFilter) {
            selectedFilter = filter
            update()
        }
    }

    /** Shows the publication's issues; a publication not (yet) in the kiosk is chosen once it is. */
    fun selectPublication(publicationId: String) {
        val publication = publications.firstOrNull { it.id == publicationId }
        // Finding the publication clears the pending id; an unknown id replaces any earlier
        // pending one.
        pendingPublicationId = if (publication == null) publicationId else null
        if (publication != null) {
            selectedFilter = IssueFilter.Publication(publication)
            update()
        }
    }

    private fun update() {
        // Offered are All, Downloaded, one filter per category and the chosen publication if any;
        // Owned and Subscriptions are never offered here.
        val filters = mutableListOf<IssueFilter>(IssueFilter.All, IssueFilter.Downloaded)
        categories.mapTo(filters) { IssueFilter.Category(it) }
        (selectedFilter as? IssueFilter.Publication)?.let { filters += it }
        // A chosen filter no longer offered, such as a category that has gone, falls back to All.
        if (selectedFilter !in filters) {
            selectedFilter = IssueFilter.All
        }
        // The filters are published before the issues, both on the main thread.
        filterState.value = FilterState(filters, selectedFilter)
        issuesState.value = IssuesState(filterIssues(selectedFilter), selectedFilter)
    }

    private fun filterIssues(filter: IssueFilter): List<Issue> {
        // Every publication's issues in publication order, before sorting.
        val all = publications.flatMap { it.issues }
        val issues = when (filter) {
            // Owned and Subscriptions narrow nothing here; they list every issue.
            IssueFilter.All, IssueFilter.Owned, IssueFilter.Subscriptions -> all
            IssueFilter.Downloaded -> {
                // The downloaded packages are read on every update and matched to issues by id.
                val downloaded = issueContentManager.getAllPackages().map { it.id }.toSet()
                all.filter { it.id in downloaded }
            }
            is IssueFilter.Category -> {
                // A category matches itself and its direct children only: category A with children
                // B and C gives {B, C, A}, and a grandchild under B is left out. The issue's own
                // properties and its publication's both count.
                val ids = filter.category.children.map { it.id }.toSet() + filter.category.id
                all.filter { issue -> (issue.properties + issue.publication.properties).any { it.isCategoryIn(ids) } }
            }
            is IssueFilter.Publication -> all.filter { it.publicationId == filter.publication.id }
        }
        // sortedWith is stable, so issues the configured order ranks equal keep their publication
        // order.
        return issues.sortedWith(configurationManager.getIssueSortOrder())
    }

    /**
     * A property counts only if it is named category and its value is one of the ids.
     */
    private fun Property.isCategoryIn(ids: Set<String>) = name == "category" && value in ids

    override fun onCleared() {
        disposables.dispose()
    }

    companion object : KLogging()
}

/**
 * The catalog kiosk's publications as its list shows them: the GraphQL catalog's issues by
 * publication (named as the kiosk names it, if it does).
 */
internal fun catalogPublications(publications: List<Publication>, issues: List<CatalogIssue>): List<Publication> =
    issues.groupBy { it.publicationId.orEmpty() }.map { (id, publicationIssues) ->
        (publications.firstOrNull { it.id == id } ?: Publication().also { it.id = id }).withIssues(publicationIssues)
    }

/**
 * Builds a new publication instead of changing the receiver, copying its id, name and properties;
 * each catalog issue becomes an Issue that points back at the new publication.
 */
private fun Publication.withIssues(catalogIssues: List<CatalogIssue>) = Publication().also { publication ->
    publication.id = id
    publication.name = name
    publication.properties.addAll(properties)
    catalogIssues.mapTo(publication.issues) { catalogIssue ->
        Issue().also { issue ->
            issue.id = catalogIssue.id
            issue.name = catalogIssue.name
            issue.version = catalogIssue.version
            issue.contentSize = catalogIssue.contentSize
            issue.contentBundles.addAll(catalogIssue.contentBundles)
            issue.properties.addAll(catalogIssue.properties)
            issue.publicationId = publication.id
            // The category filter reads the publication's properties through this link.
            issue.publication = publication
            issue.alias = catalogIssue.alias
            issue.productId = catalogIssue.productId
            issue.releaseTime = catalogIssue.releaseTime
            issue.sortOrder = catalogIssue.sortOrder
            // Each thumbnail URL becomes an asset tied to the issue's id.
            catalogIssue.thumbnails.mapTo(issue.thumbnails) { url -> IssueAsset().also { it.url = url; it.issueId = issue.id } }
        }
    }
}

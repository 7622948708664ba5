package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.kiosk.purple.model.catalog.Category as CatalogCategory
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication as CatalogPublication

/**
 * A choice of the issue list's filter spinner: which of the kiosk's issues the list shows.
 */
sealed class IssueFilter {

    /** Every issue of the kiosk. */
    object All : IssueFilter()

    /** The issues whose content is on the device. */
    object Downloaded : IssueFilter()

    /** The issues the user owns. */
    object Owned : IssueFilter()

    /** The issues of the publications the user subscribes to. */
    object Subscriptions : IssueFilter()

    /** The issues of the publications in the category. */
    data class Category(val category: CatalogCategory) : IssueFilter()

    /** The issues of one publication. */
    data class Publication(val publication: CatalogPublication) : IssueFilter()
}

package com.raltalor.purple.android.catalog.db.catalog

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import com.raltalor.purple.android.kiosk.purple.model.IssueResource

/**
 * An issue of the GraphQL catalog as the app keeps it (table catalog_issues): where the user stands
 * with it (locked, free, entitled, available) and the ways it can be had.
 */
@Entity(tableName = "catalog_issues", primaryKeys = ["id"])
class CatalogIssue : CatalogItem() {

    var alias: String? = null

    @ColumnInfo(name = "external_id")
    var externalId: String? = null

    @ColumnInfo(name = "publication_id")
    var publicationId: String? = null

    @ColumnInfo(name = "product_id")
    var productId: String? = null

    /** Release time in milliseconds since the epoch. */
    @ColumnInfo(name = "release_time")
    var releaseTime: Long = 0

    @ColumnInfo(name = "sort_order")
    var sortOrder: Int = 0

    /** Whether its content is closed to the user, so a download of it must go. */
    @ColumnInfo(name = "locked")
    var isLocked: Boolean = false

    @ColumnInfo(name = "free")
    var isFree: Boolean = false

    /** Whether the user holds it (a receipt, code or login gives it). */
    @ColumnInfo(name = "entitled")
    var isEntitled: Boolean = false

    /** Whether it can be read now (released, with content). */
    @ColumnInfo(name = "available")
    var isAvailable: Boolean = false

    @ColumnInfo(name = "purchase_options")
    var purchaseOptions: List<CatalogPurchaseOption> = emptyList()

    /** Category names. */
    var categories: List<String> = emptyList()

    @Ignore
    var previewIssue: CatalogPreviewIssue? = null

    override fun own(resource: IssueResource) {
        resource.issueId = id
    }
}

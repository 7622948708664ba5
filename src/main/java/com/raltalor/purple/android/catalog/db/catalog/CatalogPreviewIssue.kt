package com.raltalor.purple.android.catalog.db.catalog

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import com.raltalor.purple.android.kiosk.purple.model.IssueResource

/** The free preview of a catalog issue (table catalog_preview_issues), with content of its own. */
@Entity(tableName = "catalog_preview_issues", primaryKeys = ["id"])
class CatalogPreviewIssue : CatalogItem() {

    /** The id of the issue this is the preview of. */
    @ColumnInfo(name = "issue_id")
    var parentIssueId: String = ""

    /** The issue this is the preview of, once resolved (null if the catalog does not hold it). */
    @Ignore
    var issue: CatalogIssue? = null

    /**
     * Resources built from the preview's packages carry its id as previewIssueId, which keeps them
     * apart from the full issue's.
     */
    override fun own(resource: IssueResource) {
        resource.previewIssueId = id
    }
}

package com.raltalor.purple.android.catalog.db.catalog

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/** Reads and writes the local catalog's issues and preview issues. */
@Dao
abstract class CatalogIssueDao {

    @Query("SELECT * FROM catalog_issues WHERE id = :id")
    abstract fun getIssueById(id: String): CatalogIssue?

    @Query("SELECT * FROM catalog_issues WHERE alias = :alias")
    abstract fun getIssueByAlias(alias: String): CatalogIssue?

    @Query("SELECT * FROM catalog_issues WHERE external_id = :externalId")
    abstract fun getIssueByExternalId(externalId: String): CatalogIssue?

    /** The issues with the ids, and those whose preview issue has one of them. */
    @Query("SELECT * FROM catalog_issues WHERE id IN (:ids) OR id IN (SELECT issue_id FROM catalog_preview_issues WHERE id IN (:ids))")
    abstract fun getIssuesByIds(ids: List<String>): List<CatalogIssue>

    @Query("SELECT * FROM catalog_preview_issues WHERE id = :id")
    abstract fun getPreviewIssueById(id: String): CatalogPreviewIssue?

    @Query("SELECT * FROM catalog_preview_issues WHERE issue_id = :issueId")
    abstract fun getPreviewIssueOf(issueId: String): CatalogPreviewIssue?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertIssues(issues: List<CatalogIssue>)

    /**
     * REPLACE deletes a row with the same id before inserting, so a re-fetched issue or preview
     * overwrites the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertPreviewIssues(previewIssues: List<CatalogPreviewIssue>)

    @Query("DELETE FROM catalog_issues")
    abstract fun deleteIssues()

    @Query("DELETE FROM catalog_preview_issues")
    abstract fun deletePreviewIssues()

    /** Stores the issues with their preview issues, in place of those with the same ids. */
    @Transaction
    open fun putIssues(issues: List<CatalogIssue>) {
        // Both inserts run in one transaction, so a reader never sees the issues without their
        // previews.
        insertIssues(issues)
        // Only issues that carry a preview add one. Stored previews of other issues stay.
        insertPreviewIssues(issues.mapNotNull { it.previewIssue })
    }

    /** Makes the issues (with their preview issues) the whole catalog. */
    @Transaction
    open fun replaceCatalog(issues: List<CatalogIssue>) {
        // Both tables are emptied and refilled in one transaction; if an insert fails, the old
        // catalog stays.
        deleteIssues()
        deletePreviewIssues()
        putIssues(issues)
    }
}

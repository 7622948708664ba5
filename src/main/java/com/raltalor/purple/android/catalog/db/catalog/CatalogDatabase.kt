package com.raltalor.purple.android.catalog.db.catalog

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/** The GraphQL catalog kiosk's local catalog: the issues and preview issues it last fetched. */
@Database(entities = [CatalogIssue::class, CatalogPreviewIssue::class], version = 1, exportSchema = false)
@TypeConverters(CatalogConverters::class)
abstract class CatalogDatabase : RoomDatabase() {

    /**
     * Both the issue and preview issue tables go through this one DAO, and CatalogConverters apply
     * to every entity here.
     */
    abstract fun catalogIssueDao(): CatalogIssueDao
}

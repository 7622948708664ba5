/*
 * Room builds the implementation from the annotation: each of the eleven entity classes becomes a
 * table, and categoryDao is the only DAO, so the other tables are reached without one.
 */
package com.raltalor.purple.android.catalog.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.raltalor.purple.android.kiosk.purple.model.catalog.Asset
import com.raltalor.purple.android.kiosk.purple.model.catalog.Category
import com.raltalor.purple.android.kiosk.purple.model.catalog.ContentBundle
import com.raltalor.purple.android.kiosk.purple.model.catalog.IssueAsset
import com.raltalor.purple.android.kiosk.purple.model.catalog.PromoContent
import com.raltalor.purple.android.kiosk.purple.model.catalog.Property
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription
import com.raltalor.purple.android.kiosk.purple.model.catalog.TocSettings
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue

/**
 * The kiosk's catalog database: the tables the kiosk synchronizer writes and the catalog
 * repository reads through the open helper, and the categories' DAO.
 */
@Database(
    entities = [
        Publication::class, Issue::class, PaidIssue::class, PromoContent::class, ContentBundle::class,
        Asset::class, IssueAsset::class, Property::class, PublicationSubscription::class,
        TocSettings::class, Category::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * Version 1 with no exported schema: changing any entity's columns needs a version increase and a
 * migration, since Room rejects an existing database whose schema no longer matches.
 */
abstract class KioskDatabase : RoomDatabase() {

    abstract fun categoryDao(): CategoryDao
}

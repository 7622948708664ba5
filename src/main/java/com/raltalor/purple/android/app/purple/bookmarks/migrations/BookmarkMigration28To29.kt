/*
 * Room migration from schema 28 to 29 that rebuilds the bookmarks table: it renames the old table,
 * creates a new one with the target columns and constraints, copies every row across, then drops
 * the renamed copy, since SQLite's ALTER TABLE cannot change constraints on existing columns.
 */
package com.raltalor.purple.android.app.purple.bookmarks.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** @suppress */
object BookmarkMigration28To29 : Migration(28, 29) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE bookmarks RENAME TO bookmarks_pre29")

        // The new table declares legacy, sharingEnabled and customData NOT NULL, so the copy below
        // fails if any old row holds NULL in one of them.
        database.execSQL("CREATE TABLE `bookmarks` (`id` TEXT NOT NULL, `content_id` TEXT, `content_name` TEXT, `section` TEXT, `title` TEXT, `page` INTEGER, `page_label` TEXT, `note` TEXT, `thumbnail_path` TEXT, `presenter` TEXT, `state` BLOB, `created` INTEGER, `legacy` INTEGER NOT NULL, `pageId` TEXT, `pageAlias` TEXT, `sharingEnabled` INTEGER NOT NULL, `sharingText` TEXT, `sharingUrl` TEXT, `customData` TEXT NOT NULL, PRIMARY KEY(`id`))")

        // Both column lists name the same columns in the same order, so each value lands in its
        // same-named column.
        database.execSQL("INSERT INTO bookmarks(`id`, `content_id`, `content_name`, `section`, `title`, `page`, `page_label`, `note`, `thumbnail_path`, `presenter`, `state`, `created`, `legacy`, `pageId`, `pageAlias`, `sharingEnabled`, `sharingText`, `sharingUrl`, `customData`) SELECT `id`, `content_id`, `content_name`, `section`, `title`, `page`, `page_label`, `note`, `thumbnail_path`, `presenter`, `state`, `created`, `legacy`, `pageId`, `pageAlias`, `sharingEnabled`, `sharingText`, `sharingUrl`, `customData` FROM bookmarks_pre29;")

        // The old table is dropped only after the copy, so the data is not lost if the INSERT
        // throws.
        database.execSQL("DROP TABLE bookmarks_pre29")
    }
}

/*
 * Room migration from schema 30 to 31 that rebuilds the bookmarks table so content_id becomes
 * issue_id and issue_type sits after content_name. It renames, recreates, copies and drops in that
 * order.
 */
package com.raltalor.purple.android.app.purple.bookmarks.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** @suppress */
object BookmarkMigration30To31 : Migration(30, 31) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE bookmarks RENAME TO bookmarks_pre31")

        // issue_type is NOT NULL here, which every row already satisfies because the 29 to 30 step
        // gave it a default of 'ISSUE'.
        database.execSQL("CREATE TABLE `bookmarks` (`id` TEXT NOT NULL, `issue_id` TEXT, `content_name` TEXT, `issue_type` TEXT NOT NULL, `section` TEXT, `title` TEXT, `page` INTEGER, `page_label` TEXT, `note` TEXT, `thumbnail_path` TEXT, `presenter` TEXT, `state` BLOB, `created` INTEGER, `legacy` INTEGER NOT NULL, `pageId` TEXT, `pageAlias` TEXT, `sharingEnabled` INTEGER NOT NULL, `sharingText` TEXT, `sharingUrl` TEXT, `customData` TEXT NOT NULL, PRIMARY KEY(`id`))")

        // Columns are matched by position, so content_id in the SELECT fills issue_id in the
        // INSERT, and every other column keeps its name.
        database.execSQL("INSERT INTO bookmarks(`id`, `issue_id`, `content_name`, `issue_type`, `section`, `title`, `page`, `page_label`, `note`, `thumbnail_path`, `presenter`, `state`, `created`, `legacy`, `pageId`, `pageAlias`, `sharingEnabled`, `sharingText`, `sharingUrl`, `customData`) SELECT `id`, `content_id`, `content_name`, `issue_type`, `section`, `title`, `page`, `page_label`, `note`, `thumbnail_path`, `presenter`, `state`, `created`, `legacy`, `pageId`, `pageAlias`, `sharingEnabled`, `sharingText`, `sharingUrl`, `customData` FROM bookmarks_pre31;")

        // Dropping last leaves bookmarks_pre31 intact if the copy fails.
        database.execSQL("DROP TABLE bookmarks_pre31")
    }
}

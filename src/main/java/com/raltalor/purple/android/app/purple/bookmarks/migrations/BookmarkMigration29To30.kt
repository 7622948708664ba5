/*
 * Room migration from schema 29 to 30 that adds a non-null issue_type column, first filled with
 * 'ISSUE' for every row. It then walks each bookmark and rewrites the type from its presenter
 * value with one UPDATE per row.
 */
package com.raltalor.purple.android.app.purple.bookmarks.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** @suppress */
object BookmarkMigration29To30 : Migration(29, 30) {

    /**
     * 1. Set default value to "ISSUE".
     * 2. For all existing bookmarks set the correct type based on the presenter value.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE bookmarks ADD COLUMN `issue_type` TEXT NOT NULL DEFAULT 'ISSUE'")
        database.query("SELECT * FROM bookmarks;").use { query ->
            while (query.moveToNext()) {
                // Column indexes are looked up by name, so a missing id or presenter column throws
                // rather than reading the wrong field.
                val idColumn = query.getColumnIndexOrThrow("id")
                val id = query.getString(idColumn)
                val presenterColumn = query.getColumnIndexOrThrow("presenter")
                val presenter = if (query.isNull(presenterColumn)) {
                    null
                } else {
                    query.getString(presenterColumn)
                }
                // Rows with a null or blank presenter are skipped and keep the default 'ISSUE'
                // from the ADD COLUMN.
                if (presenter.isNullOrBlank()) {
                    continue
                }
                // For example, "ChannelContentPresenter" gives ARTICLE, while
                // "KioskContentPresenter" or any other non-blank value keeps ISSUE.
                var type = "ISSUE"
                when (presenter) {
                    "ChannelContentPresenter" -> type = "ARTICLE"
                    "KioskContentPresenter" -> type = "ISSUE"
                }
                // The values are bound as arguments, not spliced into the SQL, and each row is
                // matched by its primary key.
                database.execSQL("UPDATE bookmarks SET `issue_type` = ? WHERE `id` = ?;", arrayOf(type, id))
            }
        }
    }
}

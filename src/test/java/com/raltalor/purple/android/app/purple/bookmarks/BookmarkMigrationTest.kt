/*
 * Builds a bookmarks database by hand in its version-28 schema and then opens it through Room with
 * the migration chain. Room must then run the migrations from 28 to 31 on the existing rows. The
 * assertions check that every row survives and that the fields the migrations derive come out
 * right: the issue type from the presenter, the issue id from content_id, and the parsed custom
 * data and legacy flag.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.raltalor.purple.android.app.purple.bookmarks.migrations.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookmarkMigrationTest {

    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun version28DatabaseOpensAt31WithItsRows() {
        // The file is created at the path Room opens by name, and its parent directory may not
        // exist yet, hence mkdirs.
        SQLiteDatabase.openOrCreateDatabase(application.getDatabasePath("bookmarks.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE `bookmarks` (`id` TEXT NOT NULL, `content_id` TEXT, `content_name` TEXT, `section` TEXT, `title` TEXT, `page` INTEGER, `page_label` TEXT, `note` TEXT, `thumbnail_path` TEXT, `presenter` TEXT, `state` BLOB, `created` INTEGER, `legacy` INTEGER NOT NULL, `pageId` TEXT, `pageAlias` TEXT, `sharingEnabled` INTEGER NOT NULL, `sharingText` TEXT, `sharingUrl` TEXT, `customData` TEXT NOT NULL, PRIMARY KEY(`id`))")
            // An article presenter, so this row must migrate to issue type ARTICLE.
            db.execSQL("INSERT INTO bookmarks (id, content_id, title, page, presenter, created, legacy, sharingEnabled, customData) VALUES ('a', 'issue-1', 'Article', 3, 'ChannelContentPresenter', 10, 0, 1, '{\"k\":\"v\"}')")
            // A kiosk presenter with legacy set, so this row must read as ISSUE with isLegacy
            // true.
            db.execSQL("INSERT INTO bookmarks (id, content_id, title, page, presenter, created, legacy, sharingEnabled, customData) VALUES ('b', 'issue-2', 'Issue', 5, 'KioskContentPresenter', 20, 1, 0, '{}')")
            // No presenter at all; this row must still come out as ISSUE.
            db.execSQL("INSERT INTO bookmarks (id, content_id, page, created, legacy, sharingEnabled, customData) VALUES ('c', 'issue-2', 7, 30, 0, 0, '{}')")
            // Sets the SQLite user_version, which Room takes as the schema version it migrates
            // from. Only the migrations from 28 to 31 apply; the earlier ones in the chain go
            // unused here.
            db.version = 28
        }

        val database = Room.databaseBuilder(application, BookmarkDatabase::class.java, "bookmarks.db")
            .addMigrations(
                BookmarkMigration18To19, BookmarkMigration19To20, BookmarkMigration20To21, BookmarkMigration21To22,
                BookmarkMigration22To23, BookmarkMigration23To24, BookmarkMigration24To25, BookmarkMigration25To26,
                BookmarkMigration26To27, BookmarkMigration27To28, BookmarkMigration28To29, BookmarkMigration29To30,
                BookmarkMigration30To31
            )
            .build()

        // The first query opens the database, which is when Room runs the migrations.
        val bookmarks = runBlocking { database.bookmarkDao().getAllBookmarksSuspend() }.associateBy { it.id }
        assertEquals(setOf("a", "b", "c"), bookmarks.keys)
        assertEquals("ARTICLE", bookmarks.getValue("a").issueType)
        assertEquals("ISSUE", bookmarks.getValue("b").issueType)
        assertEquals("ISSUE", bookmarks.getValue("c").issueType)
        assertEquals("issue-1", bookmarks.getValue("a").issueId)
        assertEquals(mapOf("k" to "v"), bookmarks.getValue("a").customData)
        assertEquals(true, bookmarks.getValue("b").isLegacy)
        // Rows b and c share content_id issue-2, so a lookup by issue id must return both, showing
        // content_id became the issue id.
        assertEquals(setOf("b", "c"), runBlocking { database.bookmarkDao().findByIssueIdSuspend("issue-2") }.map { it.id }.toSet())
        database.close()
    }
}

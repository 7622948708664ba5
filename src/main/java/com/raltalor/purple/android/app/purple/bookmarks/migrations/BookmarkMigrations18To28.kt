package com.raltalor.purple.android.app.purple.bookmarks.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Version steps 18 to 28 of bookmarks.db. No schema of these versions is kept, so each step only
// moves the version on and leaves the table as it is; 28 to 29 then rebuilds it.

/** Steps bookmarks.db from version 18 to 19; the table is left as it is. */
object BookmarkMigration18To19 : Migration(18, 19) {
    /**
     * Room upgrades only along registered steps, one for each version gap it crosses. These steps
     * change no table; they only give databases at versions 18 to 27 a path onward. Any schema
     * difference from those versions is left to the rebuild in the step from 28 to 29.
     */
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

/** Steps bookmarks.db from version 19 to 20; the table is left as it is. */
object BookmarkMigration19To20 : Migration(19, 20) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

/** Steps bookmarks.db from version 20 to 21; the table is left as it is. */
object BookmarkMigration20To21 : Migration(20, 21) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

/** Steps bookmarks.db from version 21 to 22; the table is left as it is. */
object BookmarkMigration21To22 : Migration(21, 22) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

/** Steps bookmarks.db from version 22 to 23; the table is left as it is. */
object BookmarkMigration22To23 : Migration(22, 23) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

/** Steps bookmarks.db from version 23 to 24; the table is left as it is. */
object BookmarkMigration23To24 : Migration(23, 24) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

/** Steps bookmarks.db from version 24 to 25; the table is left as it is. */
object BookmarkMigration24To25 : Migration(24, 25) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

/** Steps bookmarks.db from version 25 to 26; the table is left as it is. */
object BookmarkMigration25To26 : Migration(25, 26) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

/** Steps bookmarks.db from version 26 to 27; the table is left as it is. */
object BookmarkMigration26To27 : Migration(26, 27) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

/** Steps bookmarks.db from version 27 to 28; the table is left as it is. */
object BookmarkMigration27To28 : Migration(27, 28) {
    /**
     * This is the last step that changes no table. The step from 28 to 29 rebuilds from the table
     * as it stands at 28.
     */
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

package com.raltalor.purple.android.app.purple.bookmarks

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * The Room database of bookmarks ("bookmarks.db"). Its DAO is the hand-written [BookmarkDaoImpl],
 * handed out by a concrete method so that Room generates no second one.
 */
@Database(entities = [Bookmark::class], version = 31, exportSchema = false)
@TypeConverters(MapConverter::class)
abstract class BookmarkDatabase : RoomDatabase() {

    /**
     * Lazy, so the DAO is built once per database instance, on first use.
     */
    private val bookmarkDao: BookmarkDao by lazy { BookmarkDaoImpl(this) }

    fun bookmarkDao(): BookmarkDao = bookmarkDao
}

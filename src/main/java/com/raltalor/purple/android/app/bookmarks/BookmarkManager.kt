/*
 * Declares the bookmark store's operations in two styles: the observe methods return RxJava
 * streams, while the whole list, creation, deletion by id and by issue are suspend functions, and
 * the rest are plain calls.
 */
package com.raltalor.purple.android.app.bookmarks

import android.graphics.Bitmap
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * Creates, lists, observes and deletes the user's bookmarks.
 */
interface BookmarkManager {

    fun observeAllBookmarks(): Flowable<List<Bookmark>>

    suspend fun getAllBookmarks(): List<Bookmark>

    fun observeBookmarksForPage(issueId: String, page: Int): Flowable<List<Bookmark>>

    fun observeBookmarksForIssue(issueId: String): Single<List<Bookmark>>

    suspend fun createBookmark(bookmark: Bookmark): Bookmark

    fun createEmptyBookmark(): Bookmark

    suspend fun createBookmarkWithScreenshot(bookmark: Bookmark, thumbnail: Bitmap?): Bookmark

    /**
     * Unlike createBookmarkWithScreenshot, this is a plain call and may return null.
     */
    fun saveBookmarkWithThumbnail(bookmark: Bookmark, thumbnail: Bitmap?): Bookmark?

    fun deleteBookmark(bookmark: Bookmark): Boolean

    suspend fun deleteBookmarkById(bookmarkId: String): Boolean

    fun deleteAllBookmarks()

    fun deleteBookmarksForPage(issueId: String, page: Int): Boolean

    suspend fun deleteBookmarksForIssue(issueId: String)
}

package com.raltalor.purple.android.app.purple.bookmarks

import io.reactivex.Flowable
import io.reactivex.Single

/**
 * Reads and writes the `bookmarks` table. [BookmarkDaoImpl] implements it in Room's generated style;
 * [BookmarkDatabase.bookmarkDao] hands it out.
 */
interface BookmarkDao {

    fun insert(bookmark: Bookmark)

    /**
     * The Int is the number of rows deleted, as in Room's generated style.
     */
    fun delete(bookmark: Bookmark): Int

    fun findByIssueId(issueId: String?): Single<List<Bookmark>>

    suspend fun findByIssueIdSuspend(issueId: String?): List<Bookmark>

    suspend fun getAllBookmarksSuspend(): List<Bookmark>

    fun observeByIssueAndPage(issueId: String?, page: Int): Flowable<List<Bookmark>>

    /**
     * Null when no bookmark has the id.
     */
    suspend fun findById(id: String?): Bookmark?

    fun observeAll(): Flowable<List<Bookmark>>

    fun observeCount(): Flowable<Long>
}

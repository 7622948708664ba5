/*
 * Stores bookmarks through the DAO from the bookmark database, saves optional thumbnail bitmaps as
 * files under the app's files directory, and reports changes to tracking. Create methods cast the
 * bookmark to the local Bookmark type. If a bitmap is given, they write it to a file named by
 * generateRandomId and store its absolute path on the bookmark before inserting it. Deletes remove
 * the database row first and remove the thumbnail file only if exactly one row went away.
 * Construction, inserts and successful deletes call updateHasBookmarksFlag. Reactive reads run on
 * the IO scheduler and suspend methods on Dispatchers.IO, while deleteAllBookmarks and
 * deleteBookmarksForPage block the calling thread.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import android.content.Context
import android.graphics.Bitmap
import com.google.common.io.BaseEncoding
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.purple.bookmarks.Bookmark as PurpleBookmark
import com.raltalor.purple.android.app.purple.tracking.events.bookmarks.BookmarkCreatedEvent
import com.raltalor.purple.android.app.purple.tracking.events.bookmarks.BookmarkDeletedEvent
import com.raltalor.purple.android.app.tracking.TrackingManager
import com.raltalor.purple.android.util.graphics.BitmapEncoder
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.security.SecureRandom

class PurpleBookmarkManager(
    private val context: Context,
    private val bookmarkDatabase: BookmarkDatabase,
    private val trackingManager: TrackingManager
) : BookmarkManager {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(PurpleBookmarkManager::class.java)
    }

    /**
     * Lazy, so the DAO is fetched on first use, which is the init block's count query.
     */
    private val bookmarkDao by lazy { bookmarkDatabase.bookmarkDao() }
    private val secureRandom = SecureRandom()

    /**
     * Rebuilt on every access; if mkdirs fails it only logs, so a later thumbnail write into the
     * missing directory throws.
     */
    private val thumbnailDirectory: File
        get() = File(context.filesDir, "bookmarks").apply {
            if (!exists() && !mkdirs()) {
                logger.warn("Could not create bookmark thumbnails directory")
            }
        }

    init {
        updateHasBookmarksFlag()
    }

    /**
     * Base64url without padding: 5 bytes are 40 bits, which encode to 7 characters that are safe
     * in file names.
     */
    private fun generateRandomId(length: Int): String {
        val bytes = ByteArray(length)
        secureRandom.nextBytes(bytes)
        return BaseEncoding.base64Url().omitPadding().encode(bytes)
    }

    // Reports to tracking whether any bookmark exists at all
    private fun updateHasBookmarksFlag() {
        // Each call opens a new subscription; the attribute is true once the count is above zero.
        bookmarkDao.observeCount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { count ->
                trackingManager.setUserAttribute("HAS_BOOKMARKS", count > 0)
            }
    }

    /**
     * The map only retypes the DAO's list element by element as the interface type.
     */
    override fun observeAllBookmarks(): Flowable<List<Bookmark>> {
        return bookmarkDao.observeAll()
            .subscribeOn(Schedulers.io())
            .map { @Suppress("UNCHECKED_CAST") it as List<Bookmark> }
    }

    override suspend fun getAllBookmarks(): List<Bookmark> {
        return bookmarkDao.getAllBookmarksSuspend()
    }

    override fun observeBookmarksForPage(issueId: String, page: Int): Flowable<List<Bookmark>> {
        return bookmarkDao.observeByIssueAndPage(issueId, page)
            .subscribeOn(Schedulers.io())
            .map { @Suppress("UNCHECKED_CAST") it as List<Bookmark> }
    }

    override fun observeBookmarksForIssue(issueId: String): Single<List<Bookmark>> {
        return bookmarkDao.findByIssueId(issueId)
            .subscribeOn(Schedulers.io())
            .map { @Suppress("UNCHECKED_CAST") it as List<Bookmark> }
    }

    /**
     * Unlike saveBookmarkWithThumbnail, this does not send a BookmarkCreatedEvent.
     */
    override suspend fun createBookmark(bookmark: Bookmark): Bookmark {
        return withContext(Dispatchers.IO) {
            bookmarkDao.insert(bookmark as PurpleBookmark)
            updateHasBookmarksFlag()
            bookmark
        }
    }

    override fun createEmptyBookmark(): Bookmark = PurpleBookmark()

    override suspend fun createBookmarkWithScreenshot(
        bookmark: Bookmark,
        thumbnail: Bitmap?
    ): Bookmark {
        return withContext(Dispatchers.IO) {
            // Any other Bookmark implementation throws ClassCastException here, which propagates
            // to the caller.
            val purpleBookmark = bookmark as PurpleBookmark

            // With a null thumbnail, no file is written and thumbnailPath keeps whatever value the
            // bookmark already had.
            thumbnail?.let { bitmap ->
                val thumbnailFile = File(thumbnailDirectory, "${generateRandomId(5)}.png")
                FileUtils.writeByteArrayToFile(
                    thumbnailFile,
                    BitmapEncoder.encode(bitmap)
                )
                purpleBookmark.thumbnailPath = thumbnailFile.absolutePath
            }

            bookmarkDao.insert(purpleBookmark)
            updateHasBookmarksFlag()
            bookmark
        }
    }

    /**
     * Any failure, including the cast, file write or insert, is logged and turns into a null
     * return instead of an exception.
     */
    override fun saveBookmarkWithThumbnail(bookmark: Bookmark, thumbnail: Bitmap?): Bookmark? {
        return try {
            val purpleBookmark = bookmark as PurpleBookmark
            // The file name is generated even without a bitmap, but the file is only written when
            // a bitmap is present.
            val thumbnailFile = File(thumbnailDirectory, "${generateRandomId(5)}.png")

            thumbnail?.let { bitmap ->
                FileUtils.writeByteArrayToFile(
                    thumbnailFile,
                    BitmapEncoder.encode(bitmap)
                )
                purpleBookmark.thumbnailPath = thumbnailFile.absolutePath
            }

            bookmarkDao.insert(purpleBookmark)
            trackingManager.trackActionEvent(BookmarkCreatedEvent(bookmark))
            updateHasBookmarksFlag()
            bookmark
        } catch (exception: Exception) {
            logger.warn("Error: {}", exception.message, exception)
            null
        }
    }

    override fun deleteBookmark(bookmark: Bookmark): Boolean {
        val purpleBookmark = bookmark as PurpleBookmark
        // Success means the DAO reports exactly one affected row, so a bookmark that is not stored
        // yields false and leaves its file alone.
        val deleted = bookmarkDao.delete(purpleBookmark) == 1
        if (deleted) {
            val thumbnailPath = bookmark.thumbnailPath
            if (!thumbnailPath.isNullOrBlank()) {
                FileUtils.deleteQuietly(File(thumbnailPath))
            }
            trackingManager.trackActionEvent(BookmarkDeletedEvent(bookmark))
            updateHasBookmarksFlag()
        }
        return deleted
    }

    override suspend fun deleteBookmarkById(bookmarkId: String): Boolean {
        return withContext(Dispatchers.IO) {
            // An unknown id gives null from findById and therefore false.
            bookmarkDao.findById(bookmarkId)?.let { deleteBookmark(it) } ?: false
        }
    }

    override fun deleteAllBookmarks() {
        // runBlocking blocks the caller until the full list is loaded, then each bookmark is
        // deleted on that same thread.
        runBlocking { bookmarkDao.getAllBookmarksSuspend() }.forEach { deleteBookmark(it) }
    }

    override fun deleteBookmarksForPage(issueId: String, page: Int): Boolean {
        // blockingFirst waits for the first emission only. An empty page gives 0 == 0, so the
        // method returns true.
        val bookmarks = observeBookmarksForPage(issueId, page).blockingFirst()
        // Example: with 3 bookmarks of which 2 delete, the count is 2 against a size of 3, so the
        // result is false.
        val allDeleted = bookmarks.count { deleteBookmark(it) } == bookmarks.size
        updateHasBookmarksFlag()
        return allDeleted
    }

    override suspend fun deleteBookmarksForIssue(issueId: String) {
        withContext(Dispatchers.IO) {
            val results = bookmarkDao.findByIssueIdSuspend(issueId).map { deleteBookmark(it) }
            // A failed delete is only logged; the suspend function still completes normally.
            val allDeleted = results.all { it }
            updateHasBookmarksFlag()
            if (!allDeleted) {
                logger.warn("Could not delete all bookmarks for {}", issueId)
            }
        }
    }
}

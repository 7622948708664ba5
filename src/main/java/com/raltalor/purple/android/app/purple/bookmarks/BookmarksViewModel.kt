/*
 * Builds the bookmark list for the screen by pairing each stored bookmark with its issue and
 * ordering the result newest first. Each emission of observeAllBookmarks replaces any lookup still
 * running for the previous list, fetches every bookmark's issue and collects the pairs into one
 * list. A bookmark whose issue is not found stays in the list with a null issue.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.toLiveData
import com.google.common.base.Optional
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.purple.bookmarks.BookmarksAdapter.IssueBookmark
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import io.reactivex.Flowable
import io.reactivex.functions.Function

class BookmarksViewModel(private val bookmarkManager: BookmarkManager,
                         private val kioskContext: KioskContext
) : ViewModel() {

    val bookmarks: LiveData<List<IssueBookmark>> by lazy {
        // flatMapMaybe may finish the issue lookups in any order, which is why the collected list
        // is sorted afterwards; defaultIfEmpty turns a lookup that finds nothing into an absent
        // Optional, so that bookmark is not dropped.
        bookmarkManager.observeAllBookmarks()
            .switchMapSingle { bookmarks ->
                Flowable.fromIterable(bookmarks)
                    .flatMapMaybe { bookmark ->
                        kioskContext.downloadableIssueService.fetchIssueById(bookmark.issueId ?: "")
                            .map(OptionalWrapper)
                            .defaultIfEmpty(Optional.absent())
                            .map(BookmarkItemMapper(bookmark))
                    }
                    .toList()
            }
            .map(SortBookmarksMapper)
            .toLiveData()
    }

    private class BookmarkItemMapper(
            private val bookmark: Bookmark
    ) : Function<Optional<KioskIssue>, IssueBookmark> {
        override fun apply(it: Optional<KioskIssue>): IssueBookmark {
            return IssueBookmark(bookmark = bookmark, issue = it.orNull())
        }
    }

    private object OptionalWrapper : Function<KioskIssue, Optional<KioskIssue>> {
        override fun apply(it: KioskIssue): Optional<KioskIssue> {
            return Optional.fromNullable(it)
        }
    }

    private object SortBookmarksMapper : Function<List<IssueBookmark>, List<IssueBookmark>> {
        override fun apply(list: List<IssueBookmark>): List<IssueBookmark> {
            return list.sortedWith(NewestFirstComparator)
        }
    }

    /**
     * Passing second before first reverses the natural order, giving descending creation time;
     * since compareValues ranks null lowest, a null created, if present, sorts last.
     */
    private object NewestFirstComparator : Comparator<IssueBookmark> {
        override fun compare(first: IssueBookmark, second: IssueBookmark): Int {
            // sort with newest created at first
            return compareValues(second.bookmark.created, first.bookmark.created)
        }
    }
}

package com.raltalor.purple.android.app.purple.tracking.events.bookmarks

import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.tracking.action.ActionEvent

/**
 * Tracked when the user has deleted a bookmark; carries the bookmark's issue and page.
 */
class BookmarkDeletedEvent(bookmark: Bookmark) : ActionEvent("bookmark_deleted") {
    /**
     * Same parameter names as the creation event, so both can be matched by issue and page.
     */
    init {
        putParameter("issue_id", bookmark.issueId)
        putParameter("page_id", bookmark.pageId)
    }
}

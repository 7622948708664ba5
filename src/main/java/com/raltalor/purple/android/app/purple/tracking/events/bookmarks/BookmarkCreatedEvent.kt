package com.raltalor.purple.android.app.purple.tracking.events.bookmarks

import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.tracking.action.ActionEvent

/**
 * Tracked when the user has created a bookmark; carries the bookmark's issue and page.
 */
class BookmarkCreatedEvent(bookmark: Bookmark) : ActionEvent("bookmark_created") {
    /**
     * Parameters are set at construction, so the event carries them before it is tracked.
     */
    init {
        putParameter("issue_id", bookmark.issueId)
        putParameter("page_id", bookmark.pageId)
    }
}

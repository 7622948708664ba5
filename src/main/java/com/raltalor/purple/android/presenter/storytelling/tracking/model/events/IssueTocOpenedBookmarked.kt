package com.raltalor.purple.android.presenter.storytelling.tracking.model.events

import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * The table of contents was opened on a bookmarked page.
 */
class IssueTocOpenedBookmarked(contentId: String, contentName: String) : PresenterEvent("IssueTocOpenedBookmarked") {
    init {
        // Only the issue is recorded, not which bookmarked page the table of contents was opened
        // on.
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
    }
}

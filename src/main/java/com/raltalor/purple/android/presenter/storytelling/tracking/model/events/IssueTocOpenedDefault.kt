package com.raltalor.purple.android.presenter.storytelling.tracking.model.events

import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * The table of contents was opened on a page that is not bookmarked.
 */
class IssueTocOpenedDefault(contentId: String, contentName: String) : PresenterEvent("IssueTocOpenedDefault") {
    init {
        // Differs from IssueTocOpenedBookmarked only in its event name; the parameters are the
        // same.
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
    }
}

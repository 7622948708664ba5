/*
 * Records a table-of-contents view as a PresenterEvent that carries the issue's content id and
 * name.
 */
package com.raltalor.purple.android.presenter.storytelling.tracking.model.views

import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * The table of contents was shown.
 */
class IssueTocOpened(contentId: String, contentName: String) : PresenterEvent("IssueTocOpened") {
    init {
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
    }
}

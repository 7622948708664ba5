package com.raltalor.purple.android.presenter.storytelling.tracking.model.events

import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * An issue or one of its pages was shared.
 */
class IssueSharedEvent(contentId: String, contentName: String) : PresenterEvent("IssueShared") {
    init {
        // Sharing a single page sends this same event, and which page was shared is not recorded.
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
    }
}

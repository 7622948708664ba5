package com.raltalor.purple.android.presenter.storytelling.tracking.event.model

import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * The reader could not load an issue's content.
 */
class ContentLoadErrorEvent(contentId: String, contentName: String) : PresenterEvent("ContentLoadError") {
    init {
        // The same parameter keys as the open events, so a failed load can be matched to its
        // content.
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
    }
}

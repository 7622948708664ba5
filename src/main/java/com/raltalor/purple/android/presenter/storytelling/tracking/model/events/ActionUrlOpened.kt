/*
 * An event carrying the opened URL together with the issue's id and name, plus the page id when a
 * page is known.
 */
package com.raltalor.purple.android.presenter.storytelling.tracking.model.events

import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * An action URL was opened from a page of the issue.
 */
class ActionUrlOpened(url: String, contentId: String, contentName: String, content: Content?) : PresenterEvent("ActionUrlOpened") {
    init {
        putParameter("ACTION_URL", url)
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
        // No PAGE_ID parameter is added when the content or its id is null.
        content?.id?.let { putParameter("PAGE_ID", it) }
    }
}

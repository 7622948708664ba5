/*
 * A tracking event named "IssueOpened" that carries the issue's id and name as the CONTENT_ID and
 * CONTENT_NAME parameters.
 */
package com.raltalor.purple.android.presenter.storytelling.tracking.event.content

import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * The reader opened an issue.
 */
class IssueTrackingEvent(contentId: String, contentName: String) : PresenterEvent("IssueOpened") {
    init {
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
    }
}

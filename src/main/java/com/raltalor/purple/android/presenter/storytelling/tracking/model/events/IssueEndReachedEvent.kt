/*
 * An "IssueEndReached" event with the issue's id and name, set as parameters in the constructor.
 */
package com.raltalor.purple.android.presenter.storytelling.tracking.model.events

import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * The reader reached the issue's last page.
 */
class IssueEndReachedEvent(contentId: String, contentName: String) : PresenterEvent("IssueEndReached") {
    init {
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
    }
}

package com.raltalor.purple.android.presenter.storytelling.tracking.model.views

import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * An issue was viewed, with its publication's and its own tracking properties.
 */
class IssueViewed(contentId: String, contentName: String, properties: Map<String, String>) : PresenterEvent("IssueViewed") {
    init {
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
        // Properties go in after the two fixed keys, in the map's iteration order, with no
        // renaming or filtering.
        for ((key, value) in properties) {
            putParameter(key, value)
        }
    }
}

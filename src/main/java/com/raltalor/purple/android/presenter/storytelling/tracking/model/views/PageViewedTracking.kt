/*
 * Builds the PageViewed event from the issue's id and name, and adds the page's id, alias and
 * index when a Content is given.
 */
package com.raltalor.purple.android.presenter.storytelling.tracking.model.views

import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * A page of the issue was viewed.
 */
class PageViewedTracking(contentId: String, contentName: String, content: Content?) : PresenterEvent("PageViewed") {
    init {
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
        // A null content adds no page parameters; a null id or alias is skipped, while the index
        // is still written.
        content?.let {
            it.id?.let { id -> putParameter("PAGE_ID", id) }
            it.alias?.let { alias -> putParameter("PAGE_ALIAS", alias) }
            putParameter("PAGE_INDEX", it.pageIndex.toString())
        }
    }
}

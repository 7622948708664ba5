/*
 * Carries the same two parameters as the issue event, but under the event name "PackageOpened", so
 * the two can be told apart.
 */
package com.raltalor.purple.android.presenter.storytelling.tracking.event.content

import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * The reader opened a package (channel).
 */
class PackageTrackingEvent(contentId: String, contentName: String) : PresenterEvent("PackageOpened") {
    init {
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
    }
}

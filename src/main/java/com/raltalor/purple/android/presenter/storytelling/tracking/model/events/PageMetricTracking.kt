/*
 * One event per metric: the issue's id and name, the page's id, alias and index when known, and
 * the metric's name and value as text.
 */
package com.raltalor.purple.android.presenter.storytelling.tracking.model.events

import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * A metric a page's custom data gives (name and value), sent when the page is shown.
 */
class PageMetricTracking(contentId: String, contentName: String, content: Content?, name: String, value: Double) : PresenterEvent("PageMetric") {
    init {
        putParameter("CONTENT_ID", contentId)
        putParameter("CONTENT_NAME", contentName)
        content?.let {
            it.id?.let { id -> putParameter("PAGE_ID", id) }
            it.alias?.let { alias -> putParameter("PAGE_ALIAS", alias) }
            putParameter("PAGE_INDEX", it.pageIndex.toString())
        }
        putParameter("METRIC_NAME", name)
        // The value is a Double turned into text by toString, so a metric of 3 is sent as "3.0".
        putParameter("METRIC_VALUE", value.toString())
    }
}

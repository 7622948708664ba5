package com.raltalor.purple.android.presenter.storytelling

import kotlinx.coroutines.flow.Flow

/**
 * A reader screen that pages through contents: its current page and the page changes.
 */
interface IssueContentHost {
    /**
     * Setting this moves the host to that page. Changes are reported through the flow.
     */
    var currentPage: Int
    fun getIssueEvents(): Flow<PageEvent>
}

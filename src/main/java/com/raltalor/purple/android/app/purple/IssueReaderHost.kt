package com.raltalor.purple.android.app.purple

import androidx.fragment.app.Fragment
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue

/**
 * The reader as other screens see it: its issues, the visible one, and ways to show an issue's page
 * or a screen over the reader.
 */
interface IssueReaderHost {
    /**
     * The Boolean tells the caller whether the page was selected.
     */
    fun selectIssuePage(issue: Issue, pageIndex: Int): Boolean
    fun getVisibleIssueId(): String
    /**
     * Shows the fragment over the reader, not in the caller's own container.
     */
    fun showFragment(fragment: Fragment)
    fun getIssues(): List<KioskIssue>
}

package com.raltalor.purple.android.kiosk.purple

import android.os.Bundle
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import java.util.Locale

/**
 * Helpers for the kiosk's issues: the extras the reader starts an issue with, and the issue's
 * content size as the info card shows it.
 */
object KioskUtils {

    /** The reader starts at this issue, at the page with this index if one is given. */
    @JvmStatic
    fun createContentExtrasBundle(issue: KioskIssue, pageIndex: Int?): Bundle = Bundle().apply {
        putString("EXTRA_INITIAL_ISSUE_ID", issue.id)
        if (pageIndex != null) {
            putInt("EXTRA_PAGE_INDEX", pageIndex)
        }
    }

    /** The issue's content size in megabytes, e.g. "12.5 MB". */
    @JvmStatic
    fun getFormattedContentLength(issue: KioskIssue): String =
        String.format(Locale.getDefault(), "%.1f MB", issue.contentSize / (1024.0 * 1024.0))
}

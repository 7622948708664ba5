package com.raltalor.purple.android.kiosk.purple

import android.net.Uri
import android.os.Bundle
import com.raltalor.purple.android.ui.regex.Regexes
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
            // Left out when no index is given, so the reader opens at its default page.
            putInt("extra_initial_page_index", pageIndex)
        }
    }

    /**
     * The reader's extras for the issue, opened from an action URL: the page the URL names (by id,
     * alias:... or index:...) and the element of its fragment to jump to.
     */
    @JvmStatic
    fun createContentBundle(issue: KioskIssue, pageIndex: Int?, actionUrl: String?): Bundle {
        val bundle = createContentExtrasBundle(issue, pageIndex)
        // Without an action URL only the issue id and the given page index are set.
        if (actionUrl == null) return bundle
        val pageMatcher = Regexes.OPEN_ISSUE_BY_ID_AND_PAGE.matcher(actionUrl)
        if (pageMatcher.matches()) {
            // The page part is percent-decoded before it is matched against the alias and index
            // forms.
            val pageId = Uri.decode(pageMatcher.group(2))
            val alias = Regexes.ALIAS.matcher(pageId)
            val index = Regexes.PAGE_INDEX.matcher(pageId)
            // The alias form is checked first. A page that matches neither form is taken as a page
            // id.
            when {
                alias.matches() -> bundle.putString("extra_initial_page_alias", alias.group(1))
                // This writes the same key as the pageIndex argument, so an index in the URL
                // overrides the given one.
                index.matches() -> bundle.putInt("extra_initial_page_index", index.group(1).toInt())
                else -> bundle.putString("extra_initial_page_id", pageId)
            }
        }
        // This runs even when the URL names no page. An empty fragment, as in a URL ending in "#",
        // sets nothing.
        Uri.parse(actionUrl).fragment?.takeIf { it.isNotEmpty() }?.let { bundle.putString("EXTRA_JUMP_TO_ELEMENT", it) }
        return bundle
    }

    /** As [createContentBundle], shown by the channel presenter. */
    @JvmStatic
    fun createChannelBundle(issue: KioskIssue, pageIndex: Int?, actionUrl: String?): Bundle =
        createContentBundle(issue, pageIndex, actionUrl).apply {
            putString("EXTRA_CONTENT_PRESENTER", "ChannelContentPresenter")
        }

    /** The issue's content size in megabytes, e.g. "12.5 MB". */
    @JvmStatic
    fun getFormattedContentLength(issue: KioskIssue): String =
        String.format(Locale.getDefault(), "%.1f MB", issue.contentSize / (1024.0 * 1024.0))
}

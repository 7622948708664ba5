package com.raltalor.purple.android.presenter.storytelling

import android.content.res.Resources
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import javax.inject.Inject

/**
 * Creates the reader's fragments: the [StorytellingFragment] of an issue (with the app's table of
 * contents settings), its [IssuePagerFragment] once loaded, and storytelling pages, in the reader or embedded in another screen.
 */
class StorytellingFragmentFactory @Inject constructor(private val resources: Resources) {

    /** The reader screen of one issue. */
    fun create(issue: KioskIssue): Fragment = StorytellingFragment.create(
        issue,
        TocStyle.values()[resources.getInteger(R.integer.presenter_toc_style)],
        resources.getBoolean(R.bool.presenter_toc_page_labels_enabled)
    )

    /** The page reader of a loaded issue, at the given page or bookmark if any. */
    fun create(
        issue: KioskIssue,
        contentBundle: ContentBundle,
        isPackage: Boolean,
        tocStyle: TocStyle,
        tocPageLabelsEnabled: Boolean,
        forceContentSharingEnabled: Boolean,
        contentShareIconDisabled: Boolean,
        initialPageId: String?,
        initialPageAlias: String?,
        initialPageIndex: Int?,
        bookmark: Bookmark?
    ): Fragment = IssuePagerFragment.newInstance(
        issue, contentBundle, isPackage, tocStyle, tocPageLabelsEnabled, forceContentSharingEnabled,
        contentShareIconDisabled, initialPageId, initialPageAlias, initialPageIndex, bookmark
    )

    /** A page shown on its own in another screen (a promo, for instance). */
    fun create(arguments: StorytellingFragment.Arguments): Fragment = createFragment(
        StorytellingPageFragment.Builder()
            .content(requireNotNull(arguments.content) { "No content" })
            .backgroundColor(arguments.backgroundColor)
            .scrollable(arguments.isScrollable)
            .embedded(arguments.isEmbedded)
            .apply { arguments.folder?.let { folder(it) } }
    )

    /** A page of the reader. */
    fun createFragment(builder: StorytellingPageFragment.Builder): StorytellingPageFragment = builder.build()
}

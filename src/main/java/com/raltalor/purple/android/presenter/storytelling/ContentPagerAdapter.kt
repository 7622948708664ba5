package com.raltalor.purple.android.presenter.storytelling

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.ContentIndex
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue

/**
 * The pages of one issue in the page reader's pager: the issue's pages that are not excluded from
 * paging, each a [StorytellingPageFragment] of the issue's package. Keeps the page shown
 * ([currentPage]) and an element jump queued for a page until the page is there; holds back its
 * fragment transactions while the reader's state is saved.
 */
@Suppress("DEPRECATION")
class ContentPagerAdapter(
    private val fragment: IssuePagerFragment,
    private val storytellingFragmentFactory: StorytellingFragmentFactory,
    private val kioskPurchasesManager: KioskPurchasesManager,
    private val presenterMode: PresenterMode
) : FragmentStatePagerAdapter(fragment.childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var issue: KioskIssue? = null
        private set

    var contents: List<Content> = emptyList()
        private set

    /** The page fragment shown and its position. */
    var currentPage: Pair<Fragment, Int>? = null
        private set

    /**
     * Keyed by pager position, not by page index. Each entry is consumed by whichever of getItem
     * or setPrimaryItem reaches that position first.
     */
    private val pendingJumps = HashMap<Int, JumpToElementInfo>()

    private var stateSaved = false

    /** Shows the issue's pageable pages. */
    fun update(issue: KioskIssue, index: ContentIndex) {
        this.issue = issue
        // Positions count only pageable pages. For example, if index pages 0, 1 and 2 exist and
        // page 1 is excluded, position 1 shows page 2.
        contents = index.contents.filter { !it.isExcludeFromPaging }
        // Combined with POSITION_NONE, this makes the pager rebuild every page.
        notifyDataSetChanged()
    }

    /** Jumps to the element once the page at [position] is shown. */
    fun setPendingJumpToElement(position: Int, jumpToElementInfo: JumpToElementInfo) {
        // Only one jump is kept per position. A later call for the same position replaces the
        // earlier one.
        pendingJumps[position] = jumpToElementInfo
    }

    /** While the state is saved no fragment transaction is committed; they run once it is not. */
    fun setStateSaved(stateSaved: Boolean) {
        this.stateSaved = stateSaved
    }

    override fun getCount(): Int = contents.size

    override fun getItem(position: Int): Fragment {
        val background = when (presenterMode) {
            // The when covers every PresenterMode, so adding a mode requires a colour here.
            PresenterMode.ISSUES -> R.color.excluded_page_background
            PresenterMode.ARTICLES -> R.color.excluded_page_background_secondary
        }
        val builder = StorytellingPageFragment.Builder()
            .content(contents[position])
            .backgroundColor(ContextCompat.getColor(fragment.requireContext(), background))
            .preview(fragment.issuePagerConfiguration.isPreview)
            .folder(fragment.purpleContentProvider.folder)
        return storytellingFragmentFactory.createFragment(builder).also { page ->
            pendingJumps.remove(position)?.let { page.jumpToElement(it.elementId, it.alignment) }
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        super.setPrimaryItem(container, position, item)
        val page = item as Fragment
        // setPrimaryItem runs on every layout pass. Only an actual page change updates currentPage
        // and runs a queued jump.
        if (currentPage?.first !== page) {
            currentPage = page to position
            // A page that is not a StorytellingPageFragment cannot jump, and the queued jump is
            // discarded.
            pendingJumps.remove(position)?.let { (page as? StorytellingPageFragment)?.jumpToElement(it.elementId, it.alignment) }
        }
    }

    override fun finishUpdate(container: ViewGroup) {
        // While the state is saved, the pending transaction is left uncommitted. A later
        // finishUpdate, after setStateSaved(false), commits it.
        if (!stateSaved) {
            super.finishUpdate(container)
        }
    }

    /**
     * Every page is treated as gone, so each notifyDataSetChanged recreates all pages instead of
     * reusing old ones.
     */
    override fun getItemPosition(item: Any): Int = POSITION_NONE
}

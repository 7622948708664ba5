package com.raltalor.purple.android.kiosk.purple

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.app.purple.LayoutIds
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue

/**
 * The issue list's grid: a row as high as the kiosk header (spanning all columns) that keeps the
 * first issues from lying under it, then one issue info card per issue.
 */
class IssueListAdapter(
    private val fragment: Fragment,
    private val sortOrder: Comparator<Issue>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var issues: List<Issue> = emptyList()
    private var showIssueStatus = false
    /**
     * Must equal the layout manager's span count, so the header fills exactly one row.
     */
    private var columnCount = 1
    private var headerView: View? = null
    private var headerHeight = 0

    /** Sizes the cells' spans: the header row spans the whole grid. */
    val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        // Position 0 is the header; it takes every column, so the issues start on the next row.
        override fun getSpanSize(position: Int): Int = if (position == 0) columnCount else 1
    }

    fun setIssues(issues: List<Issue>, showIssueStatus: Boolean) {
        // sortedWith returns a new list: the caller's list is left unchanged, and positions follow
        // sortOrder.
        this.issues = issues.sortedWith(sortOrder)
        this.showIssueStatus = showIssueStatus
        notifyDataSetChanged()
    }

    fun hasIssues(): Boolean = issues.isNotEmpty()

    fun setColumnCount(columnCount: Int) {
        this.columnCount = columnCount
    }

    /** The kiosk header the first row leaves room for. */
    fun setHeaderView(headerView: View?) {
        this.headerView = headerView
        // The header's height is known once it is laid out: while it shows, the first row follows it.
        headerView?.addOnLayoutChangeListener { view, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (view.visibility == View.VISIBLE && bottom - top != oldBottom - oldTop) {
                // Posted, so the spacer changes after this layout pass rather than during it; the
                // header may have been hidden in the meantime.
                view.post { if (view.visibility == View.VISIBLE) setHeaderHeight(view.height) }
            }
        }
    }

    fun setHeaderHeight(headerHeight: Int) {
        // Rebinds the spacer only when the height really changed.
        if (this.headerHeight != headerHeight) {
            this.headerHeight = headerHeight
            notifyItemChanged(0)
        }
    }

    /**
     * One more than the issues: the spacer is at 0, so issue i is at position i + 1.
     */
    override fun getItemCount(): Int = issues.size + 1

    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_HEADER else TYPE_ISSUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_HEADER) {
            // A plain, empty View that only keeps room; the header itself is not part of the list.
            object : RecyclerView.ViewHolder(View(parent.context)) {}
        } else {
            IssueViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.list_item_issue, parent, false))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is IssueViewHolder) {
            // Position 1 shows issues[0].
            holder.bind(issues[position - 1])
        } else {
            // Set on every bind, so a new headerHeight takes effect when notifyItemChanged(0)
            // rebinds the spacer.
            holder.itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight)
        }
    }

    /**
     * The spacer is no KioskIssueInfoView, so the as? cast passes it by.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder.itemView as? KioskIssueInfoView)?.release()
    }

    private inner class IssueViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The item layout's root must be a KioskIssueInfoView, else this cast throws.
         */
        private val infoView = view as KioskIssueInfoView

        fun bind(issue: Issue) {
            // The issue list finds the cell of an issue by this tag for the shared-element transition.
            infoView.findViewById<View>(ViewIds.scaled).tag = fragment.getString(StringResources.issue_transition_tag, issue.id)
            infoView.bind(issue, fragment, IssueInfoView.DisplayMode.KIOSK)
        }
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ISSUE = 1
    }
}

/*
 * Drives a RecyclerView in one of three modes chosen by two fields. With no issue the list is
 * empty. With an issue but no content bundle it shows a spacer and one download item. With a
 * bundle it shows the spacer and one row per navigation node. setIssue registers the adapter for
 * download progress, and showContent, clear and release unregister it; onDownloadProgress feeds
 * downloadProgress and rebinds position 1, while clicks reach the screen through the listener
 * given to setListener.
 */
package com.raltalor.purple.android.kiosk.purple.preview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.commons.bundle.Navigation
import com.raltalor.purple.android.commons.bundle.NavigationNode
import com.raltalor.purple.android.commons.bundle.localizedString
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor
import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.issues.IssueDownloadProgressListener
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue

/**
 * The issue preview's list: first a blank item the size of the issue info it lies under, then
 * either the previewed issue's download (its button and progress) or the pages of its table of
 * contents, each opening the reader at that page.
 */
class PreviewAdapter(
    context: Context?,
    private val issueContentManager: IssueContentManager,
    private val connectivityMonitor: ConnectivityMonitor
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), IssueDownloadProgressListener {

    /** What the preview's items ask of their screen. */
    interface PreviewAdapterListener {
        fun showNoConnectionDialog()
        fun downloadIssue(issue: KioskIssue)
        fun openNavigationNode(issue: KioskIssue, navigationNode: NavigationNode)
    }

    /**
     * Without a context the spacer gets size 0, so it takes no room.
     */
    private val headerSize = context?.resources?.getDimensionPixelSize(R.dimen.preview_header_size) ?: 0
    private var listener: PreviewAdapterListener? = null
    private var issue: KioskIssue? = null
    private var nodes: List<NavigationNode> = emptyList()
    /**
     * -1 means no download started yet: the button is enabled and the bar hidden. Any value of 0
     * or more disables the button and shows the bar. Only setIssue resets it to -1.
     */
    private var downloadProgress = -1

    /** The bundle whose pages are shown, null while none is. */
    var contentBundle: ContentBundle? = null
        private set

    fun setListener(listener: PreviewAdapterListener?) {
        this.listener = listener
    }

    /** Shows the issue's download: its content is not there yet. */
    fun setIssue(issue: KioskIssue) {
        this.issue = issue
        contentBundle = null
        nodes = emptyList()
        downloadProgress = -1
        issueContentManager.addIssueDownloadProgressListener(this)
        notifyDataSetChanged()
    }

    /** Shows the pages of the issue's table of contents. */
    fun showContent(issue: KioskIssue, navigation: Navigation, contentBundle: ContentBundle, contentInfo: ContentInfo) {
        // Unregistering first keeps late progress for this issue from rebinding a list that no
        // longer has a download item.
        issueContentManager.removeIssueDownloadProgressListener(this)
        this.issue = issue
        this.contentBundle = contentBundle
        nodes = navigation.navigationNodes
        notifyDataSetChanged()
    }

    /** Shows nothing. */
    fun clear() {
        issueContentManager.removeIssueDownloadProgressListener(this)
        issue = null
        contentBundle = null
        nodes = emptyList()
        notifyDataSetChanged()
    }

    /** Lets go of the screen and of download progress. */
    fun release() {
        issueContentManager.removeIssueDownloadProgressListener(this)
        listener = null
    }

    override fun onDownloadProgress(contentId: String, progress: Int, downloaded: Long, total: Long) {
        // Only progress for the shown issue counts, and only while the download item is shown;
        // events for any other content id are ignored.
        if (contentBundle == null && contentId == issue?.contentId) {
            downloadProgress = progress
            // The download item sits at position 1, right after the spacer.
            notifyItemChanged(1)
        }
    }

    /**
     * For example, an issue with 5 navigation nodes gives 6 items: the spacer at 0 and the nodes
     * at 1 to 5.
     */
    override fun getItemCount(): Int = when {
        issue == null -> 0
        contentBundle == null -> 2
        else -> 1 + nodes.size
    }

    /**
     * Position 0 is the spacer in both non-empty modes; every later position takes its type from
     * whether a bundle is set.
     */
    override fun getItemViewType(position: Int): Int = when {
        position == 0 -> TYPE_HEADER
        contentBundle == null -> TYPE_DOWNLOAD
        else -> TYPE_PAGE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> object : RecyclerView.ViewHolder(View(parent.context)) {}.apply {
                // The blank item lies under the issue info: as tall as it in a vertical list, as wide in a horizontal one.
                val layoutManager = (parent as RecyclerView).layoutManager
                // Any layout manager other than a horizontal LinearLayoutManager gets the vertical
                // sizing.
                itemView.layoutParams = if (layoutManager is LinearLayoutManager && layoutManager.orientation == LinearLayoutManager.HORIZONTAL) {
                    RecyclerView.LayoutParams(headerSize, ViewGroup.LayoutParams.MATCH_PARENT)
                } else {
                    RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerSize)
                }
            }
            TYPE_DOWNLOAD -> DownloadViewHolder(inflater.inflate(R.layout.list_item_preview_download, parent, false))
            else -> PageViewHolder(inflater.inflate(R.layout.list_item_preview_page, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The spacer holder needs no binding. Page positions are shifted by the spacer, so
        // position 3 binds node index 2.
        when (holder) {
            is DownloadViewHolder -> holder.bind()
            is PageViewHolder -> holder.bind(position - 1)
            else -> Unit
        }
    }

    private inner class DownloadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val button: Button = view.findViewById(R.id.button)
        private val progress: ProgressBar = view.findViewById(R.id.progress)

        fun bind() {
            button.isEnabled = downloadProgress < 0
            progress.visibility = if (downloadProgress < 0) View.GONE else View.VISIBLE
            // The -1 "not started" value is clamped to 0 so the bar never receives a negative
            // progress.
            progress.progress = downloadProgress.coerceAtLeast(0)
            button.setOnClickListener {
                val issue = issue ?: return@setOnClickListener
                if (connectivityMonitor.isConnected()) {
                    // The holder sets progress to 0 and rebinds before asking for the download, so
                    // the button is disabled at once and cannot be tapped twice before progress
                    // events arrive.
                    downloadProgress = 0
                    bind()
                    listener?.downloadIssue(issue)
                } else {
                    // With no connection nothing changes here; the screen only shows its dialog.
                    listener?.showNoConnectionDialog()
                }
            }
        }
    }

    private inner class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val label: TextView = view.findViewById(R.id.page_label)
        private val title: TextView = view.findViewById(R.id.title)

        fun bind(index: Int) {
            val node = nodes[index]
            // Without a page label, the row is numbered from 1, so index 0 shows the preview_page
            // string formatted with 1.
            label.text = node.content.pageLabel ?: itemView.context.getString(R.string.preview_page, index + 1)
            title.text = node.content.titles.localizedString
            itemView.setOnClickListener {
                // The issue is read at click time; if the list has been cleared since binding, the
                // click does nothing.
                val issue = issue ?: return@setOnClickListener
                listener?.openNavigationNode(issue, node)
            }
        }
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_DOWNLOAD = 1
        const val TYPE_PAGE = 2
    }
}

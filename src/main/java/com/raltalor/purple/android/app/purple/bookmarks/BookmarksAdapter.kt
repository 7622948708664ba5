/*
 * Shows bookmarks, each paired with an optional kiosk issue, as RecyclerView rows and turns taps
 * on a row into actions. updateBookmarks diffs the incoming list against the held one, swaps the
 * contents and dispatches the changes, and onBindViewHolder hands each item to its holder. The
 * holder fills title, section, date, thumbnail and share button, and its click listener pushes
 * Open, Share or Delete into one PublishSubject shared by all holders. Callers subscribe through
 * bookmarkActions and only receive actions emitted after they subscribe.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.GlideApp
import com.raltalor.purple.android.app.GenericListCallback
import com.raltalor.purple.android.app.config.ConfigurationManager
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.bumptech.glide.load.engine.DiskCacheStrategy
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class BookmarksAdapter(context: Context,
                       private val configurationManager: ConfigurationManager) : RecyclerView.Adapter<BookmarksAdapter.BookmarkViewHolder>() {

    // region fields
    private val bookmarks = mutableListOf<IssueBookmark>()

    private val layoutInflater = LayoutInflater.from(context)

    /**
     * One subject is passed to every holder; hide() exposes it only as an Observable, so outside
     * code cannot push actions.
     */
    private val bookmarkActionSubject = PublishSubject.create<BookmarkAction>()
    // endregion

    // region properties and constructors
    val bookmarkActions: Observable<BookmarkAction> = bookmarkActionSubject.hide()
    // endregion

    // region RecyclerView.Adapter implementation
    override fun getItemCount(): Int = bookmarks.size

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        holder.bind(bookmarks[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val rowView = layoutInflater.inflate(R.layout.list_item_bookmark, parent, false)
        // attachToRoot is false because the RecyclerView attaches the row itself; parent only
        // supplies layout params.
        return BookmarkViewHolder(rowView, bookmarkActionSubject, configurationManager)
    }
    // endregion

    // region custom methods
    fun updateBookmarks(newBookmarks: List<IssueBookmark>) {
        // The diff must run while bookmarks still holds the old list; rows count as the same item
        // when their bookmark ids match.
        val diff = DiffUtil.calculateDiff(object : GenericListCallback<IssueBookmark>(bookmarks, newBookmarks) {
            override fun getItemId(item: IssueBookmark): String = item.bookmark.id
        })
        // Contents are replaced before dispatching, so getItemCount already reports the new size
        // when the change notifications arrive.
        bookmarks.clear()
        bookmarks.addAll(newBookmarks)
        diff.dispatchUpdatesTo(this)
    }
    // endregion

    // region internal classes
    class BookmarkViewHolder(view: View,
                             private val bookmarkActionSubject: PublishSubject<BookmarkAction>,
                             private val configurationManager: ConfigurationManager) : RecyclerView.ViewHolder(view), View.OnClickListener {

        // region fields
        private val thumbnailView: ImageView = view.findViewById(R.id.img_thumbnail)

        private val titleView: TextView = view.findViewById(R.id.txt_title)

        private val sectionView: TextView = view.findViewById(R.id.txt_section)

        private val dateView: TextView = view.findViewById(R.id.txt_date)

        private val removeButton: ImageButton = view.findViewById(R.id.btn_remove_bookmark)

        private val shareButton: ImageButton = view.findViewById(R.id.btn_share_bookmark)

        private val context: Context = view.context

        /**
         * A short numeric date in the device locale.
         */
        private val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())

        /**
         * Stays null until the first bind, and onClick ignores taps until then.
         */
        private var issueBookmark: IssueBookmark? = null
        // endregion

        // region constructors
        init {
            removeButton.setOnClickListener(this)
            shareButton.setOnClickListener(this)
            view.setOnClickListener(this)
        }
        // endregion

        // region custom methods
        fun bind(issueBookmark: IssueBookmark) {
            this.issueBookmark = issueBookmark
            val bookmark = issueBookmark.bookmark
            val issue = issueBookmark.issue

            val title = bookmark.title

            // A null, empty or whitespace-only title hides the view entirely instead of showing an
            // empty line.
            val isTitleMissing = title.isNullOrBlank()
            if (isTitleMissing) {
                titleView.visibility = View.GONE
            } else {
                titleView.visibility = View.VISIBLE
                titleView.text = bookmark.title
            }

            sectionView.text = bookmark.section

            val timestamp = bookmark.created
            if (timestamp != null) {
                dateView.visibility = View.VISIBLE
                dateView.text = dateFormat.format(Date(timestamp))
            } else {
                dateView.visibility = View.GONE
            }

            val enableSharing = configurationManager.isSharingEnabled()
            // Example: bookmark not marked shareable and issue null gives null == true, which is
            // false, so the row cannot be shared.
            val canBeShared = bookmark.isSharingEnabled || issue?.isShareable() == true
            // All four must hold; a bookmark missing either its issueId or pageId never shows the
            // share button, even when sharing is enabled.
            val shareButtonEnabled = enableSharing && canBeShared && bookmark.issueId != null && bookmark.pageId != null
            shareButton.visibility = if (shareButtonEnabled) View.VISIBLE else View.GONE

            val someUrl = bookmark.thumbnailPath
            if (!someUrl.isNullOrBlank()) {
                val validUrl: HttpUrl? = someUrl.toHttpUrlOrNull()
                val url = validUrl?.toString() ?: String.format("file://%s", File(someUrl).toString())
                GlideApp.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.DATA).into(thumbnailView)
            } else {
                // Clears the image so a recycled row does not keep the previous bookmark's
                // thumbnail.
                thumbnailView.setImageBitmap(null)
            }
        }
        // endregion

        // region View.OnClickListener implementation
        override fun onClick(v: View) {
            val safeIssueBookmark = issueBookmark ?: return

            // Any click not on the remove or share button, which means the row itself, opens the
            // bookmark.
            val bookmarkAction = when(v.id) {
                R.id.btn_remove_bookmark -> BookmarkAction.Delete(safeIssueBookmark)
                R.id.btn_share_bookmark -> BookmarkAction.Share(safeIssueBookmark)
                else -> BookmarkAction.Open(safeIssueBookmark)
            }

            // A PublishSubject does not buffer, so with no subscriber at this moment the action is
            // dropped.
            bookmarkActionSubject.onNext(bookmarkAction)
        }
        // endregion
    }

    data class IssueBookmark(val bookmark: Bookmark, val issue: KioskIssue?)

    sealed class BookmarkAction {
        data class Open(val bookmark: IssueBookmark) : BookmarkAction()
        data class Share(val bookmark: IssueBookmark) : BookmarkAction()
        data class Delete(val bookmark: IssueBookmark) : BookmarkAction()
    }
    // endregion
}

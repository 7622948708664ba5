/*
 * Confirmation dialog for deleting one bookmark. newInstance puts only the bookmark's id into the
 * arguments, and onCreateDialog reads it back. The positive button runs
 * BookmarkManager.deleteBookmarkById on the IO dispatcher, then dismisses the dialog on the main
 * thread, whether the bookmark was deleted, not found, or the call failed. injectDependencies lets
 * the activity component fill in bookmarkManager.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.purple.ActivityComponent
import com.raltalor.purple.android.app.purple.BaseDialogFragment
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.bookmarks.BookmarksAdapter.IssueBookmark
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.rxSingle
import org.slf4j.LoggerFactory

/**
 * Asks whether to delete one bookmark and deletes it on confirmation; the dialog stays until the
 * deletion is done.
 */
class DeleteBookmarkDialog : BaseDialogFragment() {

    companion object DeleteBookmarkDialogFactory {
        private const val ARG_BOOKMARK_ID = "ARG_BOOKMARK_ID"

        @JvmField
        val tag: String = DeleteBookmarkDialog::class.java.simpleName
        private val logger = LoggerFactory.getLogger(DeleteBookmarkDialog::class.java)

        fun newInstance(bookmark: IssueBookmark): DeleteBookmarkDialog {
            return DeleteBookmarkDialog().apply {
                // Only the id goes into the bundle, and the bundle survives recreation, so the
                // dialog can be rebuilt from its arguments.
                arguments = Bundle().apply { putString(ARG_BOOKMARK_ID, bookmark.bookmark.id) }
            }
        }
    }

    @Inject
    lateinit var bookmarkManager: BookmarkManager

    override fun injectDependencies(component: ActivityComponent) {
        component.inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing id becomes an empty string, and that string is what the manager is asked to
        // delete.
        val bookmarkId = requireArguments().getString(ARG_BOOKMARK_ID).orEmpty()
        val alertDialog = AlertDialog.Builder(requireActivity())
            .setTitle(StringResources.delete_bookmark_title)
            .setMessage(StringResources.delete_bookmark_message)
            .setPositiveButton(StringResources.positiveButton, null)
            .setNegativeButton(StringResources.negativeButton, null)
            .create()
        // The buttons exist only once the dialog is shown, so the listener is attached here. The
        // builder was given null listeners, so this listener replaces the default, which would
        // close the dialog on the first click and not wait for the deletion.
        alertDialog.setOnShowListener { dialog ->
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { button ->
                alertDialog.setCancelable(false)
                // Disabling both buttons and turning off cancelling stops a second delete, or a
                // dismissal, while the first delete runs.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                button.isEnabled = false
                // The suspend call runs on Dispatchers.IO, and its result is handled on the main
                // thread, where dismissing the dialog is allowed.
                rxSingle(Dispatchers.IO) { bookmarkManager.deleteBookmarkById(bookmarkId) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ deleted ->
                        if (!deleted) logger.warn("Bookmark {} was not found", bookmarkId)
                        // A false result means no row had that id; the dialog closes either way.
                        dialog.dismiss()
                    }, {
                        logger.warn("Could not delete bookmark: {}", it.message)
                        // A failure is only logged, and the dialog closes as it does on success.
                        dialog.dismiss()
                    })
            }
        }
        return alertDialog
    }
}

/*
 * Asks for confirmation before removing every bookmark and runs the deletion off the main thread.
 * The positive button's click listener is attached in the show listener rather than through the
 * builder, so a tap does not close the dialog at once. Instead the dialog becomes non-cancelable,
 * both buttons are disabled, deleteAllBookmarks runs on the io scheduler, and the dialog is
 * dismissed on the main thread after success or after a failure has been logged.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.purple.ActivityComponent
import com.raltalor.purple.android.app.purple.BaseDialogFragment
import com.raltalor.purple.android.app.purple.StringResources
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.slf4j.LoggerFactory

class DeleteAllBookmarksDialog : BaseDialogFragment() {

    companion object DeleteAllBookmarksDialogFactory {
        /**
         * BookmarksFragment passes this as the fragment tag when showing the dialog.
         */
        @JvmField
        val tag: String = DeleteAllBookmarksDialog::class.java.simpleName
        private val logger = LoggerFactory.getLogger(DeleteAllBookmarksDialog::class.java)

        fun newInstance(): DeleteAllBookmarksDialog {
            return DeleteAllBookmarksDialog().apply {
                arguments = Bundle()
            }
        }
    }

    @Inject
    lateinit var bookmarkManager: BookmarkManager

    override fun injectDependencies(component: ActivityComponent) {
        component.inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(StringResources.dialogTitle)
        builder.setMessage(StringResources.dialogMessage)

        // A null listener only creates the button; its real click handling is attached once the
        // dialog is shown.
        builder.setPositiveButton(StringResources.positiveButton, null)
        builder.setNegativeButton(StringResources.negativeButton, null)

        val alertDialog = builder.create()
        alertDialog.setOnShowListener { dialog ->
            val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Locking cancelation and both buttons stops a second delete or an early dismissal
            // while deletion is running.
            positiveButton.setOnClickListener { button ->
                alertDialog.setCancelable(false)
                val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                negativeButton.isEnabled = false
                button.isEnabled = false
                Completable
                        .fromAction {
                            bookmarkManager.deleteAllBookmarks()
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Action {
                            dialog.dismiss()
                        }, Consumer<Throwable> {
                            logger.warn("Could not delete bookmark: {}", it.message)
                            dialog.dismiss()
                        })
            }
        }
        return alertDialog
    }
}

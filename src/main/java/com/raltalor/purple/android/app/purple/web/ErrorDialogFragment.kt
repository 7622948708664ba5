/*
 * A dialog fragment telling the user that a web page failed to load. Pressing OK or cancelling
 * both report to the parent fragment, if it implements DialogResultListener: OK reports the button
 * id, and cancelling reports 0.
 */
package com.raltalor.purple.android.app.purple.web

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.StyleResources

/**
 * Tells that the page at [url] could not be loaded; reports its closing to the parent fragment as
 * a [DialogResultListener].
 */
class ErrorDialogFragment : DialogFragment() {

    /**
     * Gives an empty string when the argument is missing. The fragment must carry arguments, as
     * set by newInstance, because requireArguments throws when there are none.
     */
    val url: String
        get() = requireArguments().getString(ARG_URL).orEmpty()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext(), StyleResources.dialogTheme)
            .setTitle(StringResources.web_error_title)
            .setMessage(StringResources.web_error_message)
            .setPositiveButton(StringResources.dialogOk) { _, which -> report(which) }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        report(0)
    }

    /**
     * Without a listening parent fragment, for example when the dialog is shown from an activity,
     * the result is dropped.
     */
    private fun report(result: Int) {
        (parentFragment as? DialogResultListener)?.onDialogResult(this, result)
    }

    companion object {
        const val TAG = "ErrorDialogFragment"

        private const val ARG_URL = "url"

        /**
         * The URL goes into the arguments bundle, so it survives when the system recreates the
         * fragment.
         */
        @JvmStatic
        fun newInstance(url: String): ErrorDialogFragment = ErrorDialogFragment().apply {
            arguments = bundleOf(ARG_URL to url)
        }
    }
}

/*
 * Shows a themed alert with a fixed title and a caller-supplied message, and reports the user's
 * choice through the Fragment Result API under the request id the caller chose. newInstance puts
 * the request id and message into the arguments bundle, and the lazy properties read them back
 * when the dialog is built. Pressing OK posts a result with confirm set to true, while cancelling
 * posts confirm set to false before the default cancel handling runs. A missing argument value
 * falls back to an empty string.
 */
package com.raltalor.purple.android.app.purple.web

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import com.raltalor.purple.android.app.purple.ActivityComponent
import com.raltalor.purple.android.app.purple.BaseDialogFragment
import com.raltalor.purple.android.app.purple.StyleResources
import com.raltalor.purple.android.app.purple.StringResources
import mu.KLogging

class AlertDialogFragment : BaseDialogFragment() {

    /**
     * Read lazily on first use; requireArguments throws if no arguments bundle was set, so
     * instances must come from newInstance.
     */
    private val requestId by lazy { requireArguments().getString(REQUEST_ID) ?: "" }

    private val message by lazy { requireArguments().getString(MESSAGE) ?: "" }

    override fun injectDependencies(component: ActivityComponent) {
        // nothing to inject
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext(), StyleResources.dialogTheme)
            .setTitle(StringResources.TITLE)
            .setMessage(message)
            .setPositiveButton(StringResources.dialogOk) { _, _ ->
                setFragmentResult(requestId, bundleOf(CONFIRM to true))
            }
            .create()
    }

    /**
     * Cancelling by back press or an outside touch would otherwise post no result; posting false
     * lets the listener tell it apart from OK.
     */
    override fun onCancel(dialog: DialogInterface) {
        setFragmentResult(requestId, bundleOf(CONFIRM to false))
        super.onCancel(dialog)
    }

    companion object : KLogging() {

        private const val REQUEST_ID = "requestId"

        private const val MESSAGE = "message"

        /**
         * Key of the boolean in the result bundle that listeners read.
         */
        private const val CONFIRM = "confirm"

        @JvmStatic
        fun newInstance(
            requestId: String,
            message: String
        ): AlertDialogFragment {
            return AlertDialogFragment().apply {
                arguments = bundleOf(
                    REQUEST_ID to requestId,
                    MESSAGE to message
                )
            }
        }
    }
}

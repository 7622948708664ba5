/*
 * Shows a yes/no alert and returns the outcome to the caller as a fragment result under a
 * caller-chosen request key. newInstance stores the key and the message in the fragment arguments,
 * and lazy properties read them back when the dialog is built. The result bundle holds a single
 * boolean under "confirm".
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
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.StyleResources

class ConfirmDialogFragment : BaseDialogFragment() {
    override fun injectDependencies(component: ActivityComponent) {}

    /**
     * A missing entry falls back to an empty key instead of throwing, but requireArguments still
     * throws if no arguments bundle was set at all.
     */
    private val requestId: String by lazy {
        requireArguments().getString("requestId") ?: ""
    }

    private val message: String by lazy {
        requireArguments().getString("message") ?: ""
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog
            .Builder(requireContext(), StyleResources.dialogTheme)
            .setTitle(StringResources.TITLE)
            .setMessage(message)
            .setPositiveButton(StringResources.dialogOk) { _, _ ->
                setFragmentResult(
                    requestId,
                    bundleOf(
                        "confirm" to true
                    )
                )
            }.setNegativeButton(StringResources.dialogCancel) { _, _ ->
                sendCancelResult()
            }.create()
    }

    /**
     * Back press or a touch outside the dialog fires no button listener, so this path sends false
     * as well, and the caller still gets an answer.
     */
    override fun onCancel(dialog: DialogInterface) {
        sendCancelResult()
        super.onCancel(dialog)
    }

    private fun sendCancelResult() {
        setFragmentResult(
            requestId,
            bundleOf(
                "confirm" to false
            )
        )
    }

    companion object Factory : mu.KLogging() {
        @JvmStatic
        fun newInstance(
            requestId: String,
            message: String
        ): ConfirmDialogFragment {
            // Arguments are set before the fragment is shown, so they survive recreation and the
            // lazy reads can find them.
            return ConfirmDialogFragment().apply {
                arguments =
                    bundleOf(
                        "requestId" to requestId,
                        "message" to message
                    )
            }
        }
    }
}

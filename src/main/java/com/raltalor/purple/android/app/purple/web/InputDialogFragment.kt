/*
 * Prompts for a text value in an alert and returns it to the caller as a fragment result under the
 * given request key. newInstance packs the key, the message and the initial text into the
 * arguments, which lazy properties read back. The dialog builds an EditText prefilled with that
 * text. Each outcome posts a bundle holding "confirm" and "value".
 */
package com.raltalor.purple.android.app.purple.web

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import com.raltalor.purple.android.app.purple.ActivityComponent
import com.raltalor.purple.android.app.purple.BaseDialogFragment
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.StyleResources

class InputDialogFragment : BaseDialogFragment() {
    override fun injectDependencies(component: ActivityComponent) {}

    private val requestId: String by lazy {
        requireArguments().getString("requestId") ?: ""
    }

    private val message: String by lazy {
        requireArguments().getString("message") ?: ""
    }

    private val defaultValue: String by lazy {
        requireArguments().getString("defaultValue") ?: ""
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A new field is created each time the dialog is built, and the button lambdas capture it
        // so they read its text at click time.
        val editText =
            EditText(requireContext()).apply {
                setText(defaultValue)
            }
        // OK sends confirm true with the typed text. Cancel sends confirm false but still passes
        // the typed text, whereas a back-press cancel sends an empty value.
        return AlertDialog
            .Builder(requireContext(), StyleResources.dialogTheme)
            .setTitle(StringResources.TITLE)
            .setMessage(message)
            .setView(
                editText
            ).setPositiveButton(StringResources.dialogOk) { _, _ ->
                setFragmentResult(
                    requestId,
                    bundleOf(
                        "confirm" to true,
                        "value" to editText.text.toString()
                    )
                )
            }.setNegativeButton(StringResources.dialogCancel) { _, _ ->
                sendResult(editText.text.toString())
            }.create()
    }

    /**
     * Back press or a touch outside the dialog fires no button listener, so this reports confirm
     * false with an empty value.
     */
    override fun onCancel(dialog: DialogInterface) {
        sendResult("")
        super.onCancel(dialog)
    }

    /**
     * Used only for negative outcomes, so confirm is always false here; the callers differ only in
     * the value they pass.
     */
    private fun sendResult(value: String) {
        setFragmentResult(
            requestId,
            bundleOf(
                "confirm" to false,
                "value" to value
            )
        )
    }

    companion object Factory : mu.KLogging() {
        @JvmStatic
        fun newInstance(
            requestId: String,
            message: String,
            defaultValue: String
        ): InputDialogFragment {
            return InputDialogFragment().apply {
                arguments =
                    bundleOf(
                        "requestId" to requestId,
                        "message" to message,
                        "defaultValue" to defaultValue
                    )
            }
        }
    }
}

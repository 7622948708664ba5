package com.raltalor.purple.android.commons.view

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.raltalor.purple.android.app.purple.StyleResources
import com.raltalor.purple.android.app.purple.kiosk.KioskApp

/**
 * A spinner shown while an action URL's task runs, tagged with the task's progress id. Cancelling it
 * reports result 0 to the action URL handlers, so the task's handler can stop the task.
 */
class PurpleProgressDialogFragment : DialogFragment() {

    /** The id of the task this dialog shows: its fragment tag. */
    val progressId: String?
        get() = tag

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireActivity(), StyleResources.dialogTheme)
            .setView(ProgressBar(requireActivity()).apply { isIndeterminate = true })
            .create()

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Outside a KioskApp there is no handler to tell, so the cancel goes unreported.
        val kioskApp = requireActivity().application as? KioskApp ?: return
        // The dialog itself is passed so that its tag, the progress id, tells the handlers which
        // task to stop.
        kioskApp.kioskContext.actionUrlManager.onDialogFragmentResult(this, 0)
    }

    companion object {
        @JvmStatic
        fun newInstance(): PurpleProgressDialogFragment = PurpleProgressDialogFragment()
    }
}

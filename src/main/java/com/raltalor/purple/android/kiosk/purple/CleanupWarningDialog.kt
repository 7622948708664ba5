package com.raltalor.purple.android.kiosk.purple

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.StyleResources

/**
 * Tells the user that the download just started will remove the downloads of the issues read
 * first, as the kiosk session keeps only those read last.
 */
class CleanupWarningDialog : DialogFragment() {

    /**
     * Information only: with a null listener, OK just closes the dialog and reports no result.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireActivity(), StyleResources.dialogTheme)
            .setMessage(StringResources.cleanup_warning_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}

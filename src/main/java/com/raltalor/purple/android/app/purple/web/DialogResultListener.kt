package com.raltalor.purple.android.app.purple.web

import androidx.fragment.app.DialogFragment

/**
 * Told how a dialog shown by this fragment was closed; [result] is the dialog button
 * (DialogInterface.BUTTON_*) or 0 when the dialog was cancelled.
 */
interface DialogResultListener {
    /**
     * result is a button constant such as BUTTON_POSITIVE (-1), or 0 on cancel.
     */
    fun onDialogResult(dialog: DialogFragment, result: Int)
}

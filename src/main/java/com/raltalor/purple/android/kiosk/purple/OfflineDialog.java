/*
 * Explains to the user that what they asked for needs a network connection. It shows a themed
 * alert with a title, a message and one OK button.
 */
package com.raltalor.purple.android.kiosk.purple;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.StyleResources;

/**
 * Tells the user that what they asked for needs a network connection.
 */
public class OfflineDialog extends DialogFragment {

    /**
     * Tag for showing this dialog through a fragment manager.
     */
    public static final String TAG = OfflineDialog.class.getSimpleName();

    public static OfflineDialog newInstance() {
        return new OfflineDialog();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // A null listener on the OK button means pressing it only dismisses the dialog.
        return new AlertDialog.Builder(requireActivity(), StyleResources.dialogTheme)
                .setTitle(StringResources.offline_dialog_title)
                .setMessage(StringResources.offline_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

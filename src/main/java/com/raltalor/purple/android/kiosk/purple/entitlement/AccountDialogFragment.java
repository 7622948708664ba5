/*
 * Builds an alert dialog with a sign-out button and a cancel button and reports the pressed button
 * to the fragment it was shown from. Both buttons share one listener, which passes this dialog
 * fragment and the button code, DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, to the
 * parent's onDialogResult.
 */
package com.raltalor.purple.android.kiosk.purple.entitlement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.kiosk.purple.BasePresenterFragment;

/**
 * The signed-in user's account: signing out, or keeping the session. The screen that showed it
 * hears which button was pressed.
 */
public class AccountDialogFragment extends DialogFragment {

    public static final String TAG = AccountDialogFragment.class.getSimpleName();

    public static AccountDialogFragment newInstance() {
        return new AccountDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogInterface.OnClickListener onButton = (dialog, which) -> {
            // Only a parent that is a BasePresenterFragment hears the result; shown from
            // elsewhere, a press just closes the dialog.
            if (getParentFragment() instanceof BasePresenterFragment) {
                ((BasePresenterFragment<?, ?>) getParentFragment()).onDialogResult(this, which);
            }
        };
        return new AlertDialog.Builder(requireContext())
                .setTitle(StringResources.account_title)
                .setMessage(StringResources.account_message)
                .setPositiveButton(StringResources.account_logout, onButton)
                .setNegativeButton(android.R.string.cancel, onButton)
                .create();
    }
}

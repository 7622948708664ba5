/*
 * Shows a title and a message in an alert dialog with a single OK button, and when the dialog goes
 * away it reports back to the parent fragment if that parent is a presenter fragment. newInstance
 * stores the texts in the arguments, and onCreateDialog reads them back.
 */
package com.raltalor.purple.android.kiosk.purple.entitlement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raltalor.purple.android.kiosk.purple.BasePresenterFragment;

/**
 * An error with its title; tells the screen that showed it when it is closed.
 */
public class ErrorDialogFragment extends DialogFragment {

    public static final String TAG = ErrorDialogFragment.class.getSimpleName();

    /**
     * The texts go into the arguments so they survive when the framework recreates the fragment.
     * onCreateDialog reads them with requireArguments, which throws if the fragment was built with
     * the plain constructor.
     */
    public static ErrorDialogFragment newInstance(String title, String message) {
        final ErrorDialogFragment fragment = new ErrorDialogFragment();
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Every dismissal (OK, back, or touching outside) reports BUTTON_POSITIVE, so the parent
     * cannot tell these apart. Without a BasePresenterFragment parent, nothing is reported.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragment() instanceof BasePresenterFragment) {
            ((BasePresenterFragment<?, ?>) getParentFragment()).onDialogResult(this, DialogInterface.BUTTON_POSITIVE);
        }
    }
}

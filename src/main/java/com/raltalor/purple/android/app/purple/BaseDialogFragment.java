package com.raltalor.purple.android.app.purple;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.raltalor.purple.android.commons.view.Injectable;

/**
 * Base of the app's dialogs: injects them from the app's {@link ActivityComponent} when attached.
 */
public abstract class BaseDialogFragment extends DialogFragment implements Injectable {

    @Override
    public void onAttach(@NonNull final Context context) {
        // The cast throws ClassCastException unless the application implements
        // AppComponentProvider. Injection runs before super.onAttach, so fields are set before any
        // later lifecycle step.
        injectDependencies(((AppComponentProvider) context.getApplicationContext()).getAppComponent().activityComponent());
        super.onAttach(context);
    }
}

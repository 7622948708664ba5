package com.raltalor.purple.android.app.purple;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.raltalor.purple.android.app.ScreenConfig;
import com.raltalor.purple.android.app.tracking.TrackingManager;
import com.raltalor.purple.android.commons.view.Injectable;
import com.raltalor.purple.android.util.ToolbarProvider;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the app's screens: injects them from the app's {@link ActivityComponent} when attached,
 * clears their subscriptions on pause and their view references with the view, and closes them.
 */
public abstract class BaseFragment extends Fragment implements Injectable, ToolbarProvider {

    @Inject
    TrackingManager trackingManager;

    @Inject
    ViewModelProvider.Factory viewModelFactory;

    /**
     * Created once and reused across pauses: clear() disposes what it holds but leaves it usable,
     * unlike dispose(), after which later additions are disposed at once.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onAttach(@NonNull final Context context) {
        // The cast throws ClassCastException unless the application implements
        // AppComponentProvider. Injection comes before super.onAttach, so injected fields are set
        // by onCreate.
        injectDependencies(((AppComponentProvider) context.getApplicationContext()).getAppComponent().activityComponent());
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        // Anything added to getCompositeDisposable() ends at the next pause, including
        // subscriptions made in onCreate or onViewCreated. Screens that need them again must
        // subscribe anew after resuming.
        compositeDisposable.clear();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after the fragment's own state is written, so subclasses add to the same bundle.
        onSaveState(outState);
    }

    @Override
    public void onDestroyView() {
        // Subclasses drop their view references before the fragment itself lets go of the view.
        clearViewReferences();
        super.onDestroyView();
    }

    /** Saves the screen's own state with the fragment's. */
    protected void onSaveState(@NonNull final Bundle outState) {
    }

    /** Drops what the screen holds of its view; called while the view is being destroyed. */
    protected void clearViewReferences() {
    }

    /** How the host activity shows its bars for this screen; null for the activity's own. */
    @Nullable
    @Override
    public ScreenConfig getScreenConfig() {
        return null;
    }

    /** Parameters that describe this screen to analytics. */
    @NonNull
    public Map<String, String> getAnalyticsParameters() {
        return Collections.emptyMap();
    }

    /** Whether the given screen shows the same action as this one, so this one can be reloaded instead. */
    public boolean isSameAction(@NonNull final Fragment fragment) {
        // By default no other screen matches this one, so it is never offered for reloading in
        // place.
        return false;
    }

    /** Shows the screen's content afresh; screens without own content to reload keep what they show. */
    public void reload() {
    }

    /** Leaves this screen. */
    public void close() {
        closeScreen();
    }

    /** Takes this screen off its fragment manager's back stack, or finishes the activity it alone fills. */
    protected void closeScreen() {
        final FragmentManager fragmentManager = getParentFragmentManager();
        // With an empty back stack this screen is the activity's root, so the whole activity is
        // finished instead.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            requireActivity().finish();
        }
    }

    @NonNull
    protected TrackingManager getTrackingManager() {
        // Set only by injection in onAttach; before that it is null, despite the annotation.
        return trackingManager;
    }

    @NonNull
    protected ViewModelProvider.Factory getViewModelFactory() {
        return viewModelFactory;
    }

    @NonNull
    protected CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }
}

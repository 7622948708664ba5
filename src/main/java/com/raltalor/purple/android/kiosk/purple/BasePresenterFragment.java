package com.raltalor.purple.android.kiosk.purple;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.raltalor.purple.android.kiosk.purple.entitlement.BaseEntitlementPresenter;
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementView;

/**
 * Base of the kiosk's screens that a presenter drives. The presenter is made once per screen when
 * its state is kept, else with each view; each view is handed to it once the screen has set it up,
 * and taken back when it goes. The dialogs the screen shows report their results to it.
 */
public abstract class BasePresenterFragment<V extends EntitlementView, P extends BaseEntitlementPresenter<V>> extends DependencyInjectedFragment {

    /**
     * true: one presenter lives from onCreate to onDestroy, across view recreations; false: one
     * per view, destroyed with it.
     */
    private final boolean keepState;

    private P presenter;

    public BasePresenterFragment() {
        this(false);
    }

    public BasePresenterFragment(boolean keepState) {
        this.keepState = keepState;
    }

    public abstract P createPresenter();

    protected abstract void injectComponent(FragmentComponent fragmentComponent);

    public P presenter() {
        return presenter;
    }

    /** A dialog this screen showed was closed with the button (one of DialogInterface's BUTTON_*). */
    public void onDialogResult(DialogFragment fragment, int resultCode) {
    }

    @Override
    protected void onComponentResolved(FragmentComponent component) {
        injectComponent(component);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (keepState) {
            presenter = createPresenter();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Without kept state, each new view gets a new presenter.
        if (presenter == null) {
            presenter = createPresenter();
        }
        // The fragment must implement V; erasure leaves only a check against EntitlementView here.
        presenter.attachView((V) this);
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Detached before it is destroyed, so the presenter never keeps a view that is gone.
            presenter.detachView();
            if (!keepState) {
                presenter.onDestroy();
                presenter = null;
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Only a kept presenter is still here; a per-view one was destroyed in onDestroyView.
        if (presenter != null) {
            presenter.onDestroy();
            presenter = null;
        }
        super.onDestroy();
    }
}

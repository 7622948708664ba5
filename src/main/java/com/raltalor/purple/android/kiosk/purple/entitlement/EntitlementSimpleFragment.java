/*
 * Hosts the simple entitlement form: it inflates its own layout, injects itself through the
 * fragment component after the base injection, and takes its presenter from the injected provider.
 */
package com.raltalor.purple.android.kiosk.purple.entitlement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltalor.purple.android.app.ScreenConfig;
import com.raltalor.purple.android.app.purple.LayoutIds;
import com.raltalor.purple.android.kiosk.purple.FragmentComponent;

import javax.inject.Inject;
import javax.inject.Provider;

public class EntitlementSimpleFragment extends BaseEntitlementFragment<EntitlementSimpleView, EntitlementPresenter>
        implements EntitlementSimpleView {

    @Inject
    Provider<EntitlementPresenter> presenterProvider;

    public EntitlementSimpleFragment() {
        super(true);
    }

    public static EntitlementSimpleFragment newInstance() {
        EntitlementSimpleFragment fragment = new EntitlementSimpleFragment();
        // An empty Bundle still gives the fragment non-null arguments.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_entitlement_simple, container, false);
    }

    @Override
    protected void injectComponent(final FragmentComponent fragmentComponent) {
        super.injectComponent(fragmentComponent);
        fragmentComponent.inject(this);
    }

    @Override
    public EntitlementPresenter createPresenter() {
        return presenterProvider.get();
    }

    @Override
    public ScreenConfig getScreenConfig() {
        // Returns no screen configuration; what null means is left to the callers.
        return null;
    }
}

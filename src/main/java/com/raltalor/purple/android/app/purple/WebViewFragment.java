/*
 * Hosts a WebFragment as a child fragment, configured from the string and boolean arguments that
 * newInstance stores in the fragment's Bundle. onCreate either reuses a restored child or creates
 * one through showWebFragment, reload creates a new one, and back presses from the child are
 * passed to the activity. The action URL argument identifies the screen: it decides whether two of
 * these fragments show the same action, and it is marked current in the app menu on each start.
 */
package com.raltalor.purple.android.app.purple;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.base.Objects;
import com.raltalor.purple.android.app.ScreenConfig;
import com.raltalor.purple.android.app.menu.AppMenuManager;
import com.raltalor.purple.android.app.purple.web.WebFragment;
import com.raltalor.purple.android.commons.view.Injectable;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * menuManager is filled in by injectDependencies, and it must be set before onStart uses it.
 */
public class WebViewFragment extends BaseFragment implements WebFragment.BackListener, Injectable {

    private static final Logger log = LoggerFactory.getLogger(WebViewFragment.class);

    @Inject
    AppMenuManager menuManager;

    /**
     * Read from ARG_ACTION_URL in onCreate and used for the reload log line and for menu
     * selection.
     */
    private String actionUrl;

    private void showWebFragment() {
        final Bundle arguments = getArguments();
        final String targetUrl = arguments.getString("ARG_TARGET_URL");
        final String label;
        if (arguments.containsKey("ARG_LABEL")) { // the label argument is optional
            label = arguments.getString("ARG_LABEL");
        } else {
            label = null;
        }
        // A flag that is missing from the Bundle reads as false.
        final boolean titleBar = arguments.getBoolean("ARG_TITLE_BAR");
        final boolean appLogo = arguments.getBoolean("ARG_APP_LOGO");
        final boolean controls = arguments.getBoolean("ARG_CONTROLS");
        final boolean statusBar = arguments.getBoolean("ARG_STATUS_BAR");
        final WebFragment webFragment = WebFragment.newInstance(targetUrl, label, titleBar, appLogo, statusBar, controls, false);
        webFragment.setBackListener(this);
        final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // replace() removes any child already in the container, which is how reload() swaps in a
        // new WebFragment. commit() applies the change asynchronously.
        fragmentTransaction.replace(ViewIds.web_fragment_container, webFragment);
        fragmentTransaction.commit();
    }

    /**
     * The action URL is stored apart from the target URL. ARG_LABEL is written only when it is not
     * null, so showWebFragment can detect a missing label by the missing key.
     */
    public static Fragment newInstance(final String actionUrl, final String targetUrl, String label, boolean titleBar, boolean appLogo, boolean statusBar, final boolean controls) {
        final Fragment fragment = new WebViewFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("ARG_TARGET_URL", targetUrl);
        arguments.putString("ARG_ACTION_URL", actionUrl);
        arguments.putBoolean("ARG_TITLE_BAR", titleBar);
        arguments.putBoolean("ARG_APP_LOGO", appLogo);
        arguments.putBoolean("ARG_CONTROLS", controls);
        arguments.putBoolean("ARG_STATUS_BAR", statusBar);
        if (label != null) {
            arguments.putString("ARG_LABEL", label);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void injectDependencies(ActivityComponent activityComponent) {
        activityComponent.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        actionUrl = arguments.getString("ARG_ACTION_URL");
        // After recreation, the child fragment manager restores the previous WebFragment. It is
        // reused and only given this new instance as its back listener, so the page is not created
        // again; otherwise a new child is made.
        Fragment webFragment = getChildFragmentManager().findFragmentById(ViewIds.web_fragment_container);
        if (webFragment instanceof WebFragment) {
            ((WebFragment) webFragment).setBackListener(this);
        } else {
            showWebFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_web_view, container, false);
    }

    @Override
    public void onBack() {
        // Passes the back event to the hosting activity's own back handling.
        getActivity().onBackPressed();
    }

    @Override
    public boolean isSameAction(Fragment fragment) {
        Bundle arguments = getArguments();
        Bundle otherArguments = fragment.getArguments();
        // Both fragments need arguments. Objects.equal treats two null action URLs as equal, so
        // two fragments created without an action URL count as the same action.
        boolean result = arguments != null && otherArguments != null;
        if (result) {
            result = Objects.equal(arguments.getString("ARG_ACTION_URL"), otherArguments.getString("ARG_ACTION_URL"));
        }
        return result;
    }

    @Override
    public void reload() {
        log.debug("Reload requested for {}", actionUrl);
        showWebFragment();
    }

    @Nullable
    @Override
    public ScreenConfig getScreenConfig() {
        return null;
    }

    /**
     * Marks this screen's action URL as current in the menu each time the fragment starts, so
     * menu selection follows back navigation.
     */
    @Override
    public void onStart() {
        super.onStart();
        menuManager.setCurrentActionUrl(actionUrl);
    }
}

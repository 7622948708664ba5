/*
 * Shows the entitlement login screen in one of three modes, stored as an ordinal in the arguments
 * by newInstance and read back in onCreate. The mode chooses the title, the screen configuration,
 * what the extra login button and the back key do, and where navigateAfterLogin goes: back to the
 * parent for app-start login, or closing the screen otherwise. Injection builds a login
 * subcomponent around this fragment, which supplies the presenter provider and the menu manager.
 * Each time the fragment resumes, it marks its menu entry.
 */
package com.raltalor.purple.android.kiosk.purple.entitlement;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.raltalor.purple.android.app.ScreenConfig;
import com.raltalor.purple.android.app.menu.AppMenuManager;
import com.raltalor.purple.android.app.purple.LayoutIds;
import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.ViewIds;
import com.raltalor.purple.android.kiosk.entitlement.LoginMode;
import com.raltalor.purple.android.kiosk.purple.EntitlementLoginComponent;
import com.raltalor.purple.android.kiosk.purple.FragmentComponent;
import com.raltalor.purple.android.util.ui.ActivityUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class EntitlementLoginFragment extends BaseEntitlementFragment<EntitlementLoginView, EntitlementLoginPresenter>
    implements EntitlementLoginView, View.OnKeyListener {

    @Inject
    Provider<EntitlementLoginPresenter> presenterProvider;

    @Inject
    AppMenuManager appMenuManager;

    private LoginMode loginMode;

    private Button loginButton;

    public EntitlementLoginFragment() {
        super(true);
    }

    /**
     * Stores the mode as its ordinal, so the stored values depend on the order of the LoginMode
     * constants staying the same.
     */
    public static EntitlementLoginFragment newInstance(LoginMode loginMode) {
        EntitlementLoginFragment fragment = new EntitlementLoginFragment();
        Bundle args = new Bundle();
        args.putInt("loginMode", loginMode.ordinal());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Runs the base cleanup first, then detaches the key listener and the extra login button that
     * onViewCreated added.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        View view = getView();
        if (view != null) {
            view.setOnKeyListener(null);
        }
        if (loginButton != null) {
            loginButton.setOnClickListener(null);
            loginButton = null;
        }
    }

    @Override
    public void setLoginButtonEnabled(boolean enabled) {
        // The login button may be missing from the layout, so both setters ignore calls when it is
        // null.
        if (loginButton != null) {
            loginButton.setEnabled(enabled);
        }
    }

    @Override
    public void setLoginButtonVisible(boolean visible) {
        if (loginButton != null) {
            loginButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_entitlement_login, container, false);
    }

    @Override
    protected void injectComponent(FragmentComponent fragmentComponent) {
        // The base injection must run first so the component is initialized. The subcomponent's
        // module is built with this fragment and then injects the presenter provider and the menu
        // manager.
        super.injectComponent(fragmentComponent);
        EntitlementLoginComponent.Builder builder = fragmentComponent.entitlementLoginComponentBuilder();
        builder.module(new EntitlementLoginModule(this));
        builder.build().inject(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Key events on the root view go to onKey, which handles back during relogin.
        view.setOnKeyListener(this);
        loginButton = view.findViewById(ViewIds.login_button);
        if (loginButton != null) {
            loginButton.setText(StringResources.login_button_label);
            loginButton.setOnClickListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the mode is already set while the superclass's creation
        // runs.
        loginMode = readLoginMode();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void updateTitle() {
        if (loginMode == LoginMode.RELOGIN) {
            titleView.setText(StringResources.relogin_title);
        } else {
            super.updateTitle();
        }
    }

    public LoginMode readLoginMode() {
        // Arguments must be present, as newInstance ensures. A missing key falls back to
        // MANUAL_LOGIN.
        return LoginMode.values()[getArguments().getInt("loginMode", LoginMode.MANUAL_LOGIN.ordinal())];
    }

    @Override
    public EntitlementLoginPresenter createPresenter() {
        return presenterProvider.get();
    }

    @Override
    public void navigateAfterLogin() {
        // App-start login hands control back to a parent that implements AppStartLoginSupporter
        // and does nothing if the parent does not. Every other mode closes the screen.
        if (loginMode == LoginMode.APP_START_LOGIN) {
            Fragment fragment = getParentFragment();
            if (fragment instanceof AppStartLoginSupporter) {
                AppStartLoginSupporter appStartLoginSupporter = (AppStartLoginSupporter) fragment;
                appStartLoginSupporter.continueToApp();
            }
        } else {
            close();
        }
    }

    @Override
    public ScreenConfig getScreenConfig() {
        // Manual login gets one fixed configuration, and app-start login and relogin share the
        // other.
        if (loginMode == LoginMode.MANUAL_LOGIN) {
            return new ScreenConfig(true, false, false, null, true, true, true, false);
        } else {
            return new ScreenConfig(false, false, true, null, false, false, false, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks while the loading overlay is shown. The login button hides the keyboard
        // and then leaves in a way that depends on the mode: manual pops the back stack, app-start
        // continues into the app, and relogin logs out first. All other views fall through to the
        // base handler.
        if (loadingOverlay.getVisibility() == View.VISIBLE) {
            return;
        }
        if (v.getId() == ViewIds.login_button) {
            ActivityUtils.hideKeyboard(getActivity());
            switch (loginMode) {
                case MANUAL_LOGIN:
                    getParentFragmentManager().popBackStack();
                    break;
                case APP_START_LOGIN:
                    Fragment fragment = getParentFragment();
                    if (fragment instanceof AppStartLoginSupporter) {
                        AppStartLoginSupporter appStartLoginSupporter = (AppStartLoginSupporter) fragment;
                        appStartLoginSupporter.continueToApp();
                    }
                    break;
                case RELOGIN:
                    presenter().logoutAndLeave();
                    break;
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the release of the back key in relogin mode is consumed, which triggers logout and
        // leave. Every other key returns false and keeps its default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (loginMode == LoginMode.RELOGIN) {
                presenter().logoutAndLeave();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the login's menu item each time this method runs, after the super call.
        appMenuManager.openUrl("purple://kiosk/entitlement/login/open");
    }
}

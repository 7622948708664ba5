package com.raltalor.purple.android.kiosk.purple.entitlement;

/**
 * View contract for the login screen, adding the login button and post-login navigation to the
 * entitlement view.
 */
public interface EntitlementLoginView extends EntitlementView {

    /**
     * Show or hide the login button.
     */
    void setLoginButtonVisible(boolean visible);

    /**
     * Called to inform the view that it should navigate away from the login screen.
     */
    void navigateAfterLogin();

    /**
     * Set the loginButton enabled state.
     *
     * @param enabled The desired enabled state.
     */
    void setLoginButtonEnabled(boolean enabled);
}

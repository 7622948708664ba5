package com.raltalor.purple.android.kiosk.purple.entitlement;

/**
 * The entitlement form as its presenter drives it: the sign-in fields and their kinds, the links,
 * loading and errors, and the signed-in state.
 */
public interface EntitlementView {

    /** Shows the signed-in state, with the message if there is one; hides the sign-in fields. */
    void showSignedIn(String message);

    /**
     * Kind of the user name field; DISABLED leaves it out of the form.
     */
    void setUsernameType(KioskEntitlementTextType textType);

    void setPasswordType(KioskEntitlementTextType textType);

    /** Most characters the user name field takes; zero or less for no limit. */
    void setUsernameMaxLength(int count);

    /** Most characters the password field takes; zero or less for no limit. */
    void setPasswordMaxLength(int count);

    /**
     * One flag per link, in this order: sign-up, forgot password, help.
     */
    void setLinksVisible(boolean showSignUp, boolean showForgotPassword, boolean showHelp);

    void setHeaderVisible(boolean visible);

    /** Shows the sign-in form, with the password field if asked for. */
    void showSignInForm(boolean showPassword);

    void setUsernameVisible(boolean visible);

    void setPasswordVisible(boolean visible);

    void setTrialEnabled(boolean trialEnabled);

    void setOnline(boolean online);

    void resetForm();

    void showLoading();

    void hideLoading();

    void showKeyboard();

    /**
     * The error itself words the message; see EntitlementApiError.getMessage.
     */
    void showApiError(EntitlementApiError error);

    void showGenericError();

    void showAccountScreen();

    String getUsername();

    String getPassword();

    /** Opens the link's URL; whether that worked. */
    boolean openLink(String url);
}

package com.raltalor.purple.android.kiosk.purple.entitlement;

/**
 * The entitlement form as its presenter drives it: the sign-in fields and their kinds, the links,
 * loading and errors, and the signed-in state.
 */
public interface EntitlementView {

    /** Shows the signed-in state, with the message if there is one; hides the sign-in fields. */
    void setEmail(String message);

    void setTitleType(KioskEntitlementTextType textType);

    void setSecondaryType(KioskEntitlementTextType textType);

    /** Most characters the user name field takes; zero or less for no limit. */
    void setTitleCount(int count);

    /** Most characters the password field takes; zero or less for no limit. */
    void setSecondaryCount(int count);

    void setFieldsVisible(boolean showSignUp, boolean showForgotPassword, boolean showHelp);

    void setHeaderVisible(boolean visible);

    /** Shows the sign-in form, with the password field if asked for. */
    void setPasswordFieldEnabled(boolean showPassword);

    void setLoginEnabled(boolean loginEnabled);

    void setLoadingVisible(boolean visible);

    void setTrialEnabled(boolean trialEnabled);

    void setOnline(boolean online);

    void resetForm();

    void showLoading();

    void hideLoading();

    void showLoginForm();

    void showApiError(EntitlementApiError error);

    void showGenericError();

    void showAccountScreen();

    String getUsername();

    String getPassword();

    /** Opens the link's URL; whether that worked. */
    boolean isLinkEnabled(String url);
}

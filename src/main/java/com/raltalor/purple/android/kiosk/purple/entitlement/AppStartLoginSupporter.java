package com.raltalor.purple.android.kiosk.purple.entitlement;

/**
 * A screen that shows the login at the app's start and goes on into the app when it is done.
 */
public interface AppStartLoginSupporter {
    /**
     * Called once the start-up login is done, to move on into the app.
     */
    void continueToApp();
}

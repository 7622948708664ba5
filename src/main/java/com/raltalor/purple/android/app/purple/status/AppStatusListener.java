package com.raltalor.purple.android.app.purple.status;

/**
 * Told of each outcome of the app status check.
 */
public interface AppStatusListener {

    /**
     * Receives the whole outcome; its response code tells the kinds apart.
     */
    void onAppStatusChanged(AppGuardResponse status);
}

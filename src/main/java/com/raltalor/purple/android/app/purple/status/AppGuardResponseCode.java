package com.raltalor.purple.android.app.purple.status;

/**
 * The kinds of outcome of the app status check.
 */
public enum AppGuardResponseCode {
    OK,
    FORBIDDEN,
    UPDATE_REQUIRED,
    /**
     * LOCALE_CHANGED and OFFLINE carry no HTTP status; their status code is -1.
     */
    LOCALE_CHANGED,
    ERROR,
    OFFLINE
}

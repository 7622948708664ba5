/*
 * The result of the app status check, fixed once built. Its private constructor is reached only
 * through the static factories, and each factory sets the response code and a matching status: 200
 * with a config, 403, 426 with an update URL, the caller's code for an error, and -1 for a locale
 * change or no connection. Fields that don't apply to a case stay null.
 */
package com.raltalor.purple.android.app.purple.status;

import com.raltalor.purple.android.app.config.AppConfig;

/**
 * One outcome of the app status check: the app config when the app may run, the update URL when
 * an update is required, the HTTP code of an unexpected answer.
 */
public class AppGuardResponse {

    private final AppGuardResponseCode responseCode;

    private final AppConfig appConfig;

    private final String updateUrl;

    /**
     * Has no getter; only toString reads it, for logging.
     */
    private final int statusCode;

    private AppGuardResponse(AppGuardResponseCode responseCode, AppConfig appConfig, String updateUrl, int statusCode) {
        this.responseCode = responseCode;
        this.appConfig = appConfig;
        this.updateUrl = updateUrl;
        this.statusCode = statusCode;
    }

    public static AppGuardResponse ok(AppConfig appConfig) {
        return new AppGuardResponse(AppGuardResponseCode.OK, appConfig, null, 200);
    }

    public static AppGuardResponse forbidden() {
        return new AppGuardResponse(AppGuardResponseCode.FORBIDDEN, null, null, 403);
    }

    public static AppGuardResponse updateRequired(String updateUrl) {
        return new AppGuardResponse(AppGuardResponseCode.UPDATE_REQUIRED, null, updateUrl, 426);
    }

    public static AppGuardResponse localeChanged() {
        return new AppGuardResponse(AppGuardResponseCode.LOCALE_CHANGED, null, null, -1);
    }

    /**
     * Stores whatever code the caller passes, for example 500, without checking it.
     */
    public static AppGuardResponse error(int statusCode) {
        return new AppGuardResponse(AppGuardResponseCode.ERROR, null, null, statusCode);
    }

    public static AppGuardResponse offline() {
        return new AppGuardResponse(AppGuardResponseCode.OFFLINE, null, null, -1);
    }

    public AppGuardResponseCode getResponseCode() {
        return responseCode;
    }

    /**
     * Non-null only when the response was built by ok, and then only if ok got a non-null config.
     */
    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Set only by updateRequired; every other outcome leaves it null.
     */
    public String getUpdateUrl() {
        return updateUrl;
    }

    @Override
    public String toString() {
        return String.format("AppGuardResponse{responseCode=%s, statusCode=%d, appConfig=%s, updateUrl=%s}", responseCode, statusCode, appConfig, updateUrl);
    }
}

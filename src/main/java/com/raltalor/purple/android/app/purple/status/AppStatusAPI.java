package com.raltalor.purple.android.app.purple.status;

import com.raltalor.purple.android.app.config.AppConfig;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The backend's app status check: 200 with the app's config, 403 when the app is blocked, 426 with
 * the update URL when this version must be updated.
 */
public interface AppStatusAPI {

    /**
     * Only a 200 parses into AppConfig; 403 and 426 come back as error responses.
     */
    @GET("app/status")
    Call<AppConfig> checkAppStatus();
}

package com.raltalor.purple.android.commons.network;

import android.app.Application;
import android.net.Uri;

import com.raltalor.purple.android.app.AppLifecycle;
import com.raltalor.purple.android.app.config.ReleaseMode;
import com.raltalor.purple.android.app.purple.StringResources;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds URLs for the Purple Manager backend: each gets the default parameters that tell the
 * backend which app, token, release mode, app version and locale the request is for.
 */
public class PurpleManagerRequestUrlBuilder {

    private final Application application;

    private final String appId;

    private final ReleaseMode releaseMode;

    private final String appToken;

    public PurpleManagerRequestUrlBuilder(
        Application application,
        String appId,
        ReleaseMode releaseMode,
        String appToken,
        AppLifecycle appLifecycle
    ) {
        this.application = application;
        this.appId = appId;
        this.releaseMode = releaseMode;
        this.appToken = appToken;
    }

    /**
     * The locale the backend answers for, e.g. "de_AT": the device's current default locale.
     */
    public static String getLocale() {
        // The locale is read on every call, so a changed default shows up in the next request.
        return Locale.getDefault().toString();
    }

    /** The default parameters, in the order they are appended. */
    public Map<String, String> getDefaultParameters() {
        // A LinkedHashMap keeps insertion order, so the parameters appear in the URL in this
        // order.
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("appId", appId);
        parameters.put("appToken", appToken);
        // English lower-casing keeps the value the same on devices whose locale has other case
        // rules, such as "I" in Turkish.
        parameters.put("releaseMode", releaseMode.name().toLowerCase(Locale.ENGLISH));
        parameters.put("appVersion", application.getString(StringResources.app_version_name));
        parameters.put("locale", getLocale());
        return parameters;
    }

    /** Appends the default parameters to the given builder and returns it. */
    public Uri.Builder appendParameters(Uri.Builder builder) {
        for (Map.Entry<String, String> parameter : getDefaultParameters().entrySet()) {
            // Parameters are appended without checking, so a name already in the builder appears
            // twice. Values are percent-encoded.
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return builder;
    }

    /** A builder for the given URL with the default parameters appended. */
    public Uri.Builder createUriBuilder(String url) {
        return appendParameters(Uri.parse(url).buildUpon());
    }
}

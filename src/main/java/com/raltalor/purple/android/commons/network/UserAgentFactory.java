package com.raltalor.purple.android.commons.network;

import okhttp3.Interceptor;

/**
 * Makes the interceptor that sets the app's User-Agent header, e.g. "PK Android 4.0.0".
 */
public final class UserAgentFactory {

    private UserAgentFactory() {
    }

    public static Interceptor createInterceptor(String name, String version) {
        // header() replaces any User-Agent already set on the request instead of adding a second
        // one.
        String userAgent = name + " " + version;
        return chain -> chain.proceed(
            chain.request().newBuilder().header("User-Agent", userAgent).build()
        );
    }
}

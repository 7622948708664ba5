/*
 * Works as an OkHttp interceptor that looks up the entitlement manager on each call. When the
 * manager reports an access token, it sends the request with an Authorization header and reads a
 * renewed token from successful responses. When there is no token, the request passes through
 * unchanged.
 */
package com.raltalor.purple.android.kiosk.purple.entitlement;

import android.text.TextUtils;

import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Interceptor} implementation adding the authentication token to entitlement requests.
 * Adds the entitlement access token to every request while one exists, and takes up any
 * renewed token sent back by the server.
 */
public class EntitlementAuthInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(EntitlementAuthInterceptor.class);

    /**
     * Must match the whole header value. "Token abc" yields group 1 "abc", while a value with any
     * other prefix, such as "Bearer abc", does not match.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("Token (.*)");

    /**
     * Lazy, so the manager is only resolved the first time a request is intercepted.
     */
    private final dagger.Lazy<EntitlementManager> entitlementManagerProvider;

    public EntitlementAuthInterceptor(dagger.Lazy<EntitlementManager> entitlementManagerProvider) {
        this.entitlementManagerProvider = entitlementManagerProvider;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        logger.debug("intercept[chain={}]", chain);
        EntitlementManager entitlementManager = entitlementManagerProvider.get();

        if (entitlementManager.hasAccessToken()) {
            logger.debug("intercept -> isLoggedIn");
            Request request;
            try {
                Request.Builder builder = chain.request().newBuilder();
                // Request.Builder.header replaces any Authorization header the request already
                // had.
                builder.header("Authorization", String.format("Token %s", entitlementManager.getAccessToken()));
                request = builder.build();
            } catch (IllegalArgumentException ex) {
                com.raltalor.purple.android.app.logging.Logger.error("Error creating request with entitlement token", ex);
                request = chain.request();
            }
            Response response = chain.proceed(request);
            // Only 2xx responses can update the stored token, so an Authorization header on an
            // error response is ignored.
            if (response.isSuccessful()) {
                String authorizationHeader = response.headers().get("Authorization");
                if (!TextUtils.isEmpty(authorizationHeader)) {
                    logger.debug("intercept -> Authorization header in response");
                    Matcher matcher = TOKEN_PATTERN.matcher(authorizationHeader);
                    if (matcher.matches()) {
                        String token = matcher.group(1);
                        logger.debug("intercept -> updated token found");
                        entitlementManager.updateAccessToken(token);
                    }
                }
            }
            return response;
        } else {
            return chain.proceed(chain.request());
        }
    }
}

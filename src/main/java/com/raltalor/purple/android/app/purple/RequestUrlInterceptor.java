package com.raltalor.purple.android.app.purple;

import com.raltalor.purple.android.commons.network.PurpleManagerRequestUrlBuilder;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the Purple Manager default parameters to each request. A request that carries the header
 * X-SKIP-INTERCEPT-DEFAULT-PARAMS (its URL already has them) is sent as it is, without that header.
 */
public class RequestUrlInterceptor implements Interceptor {

    /**
     * Package-private, so code in this package can mark requests whose URL already holds the
     * defaults.
     */
    static final String HEADER_SKIP_DEFAULT_PARAMS = "X-SKIP-INTERCEPT-DEFAULT-PARAMS";

    private final PurpleManagerRequestUrlBuilder requestUrlBuilder;

    public RequestUrlInterceptor(PurpleManagerRequestUrlBuilder requestUrlBuilder) {
        this.requestUrlBuilder = requestUrlBuilder;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header(HEADER_SKIP_DEFAULT_PARAMS) != null) {
            // The marker header is removed so it never reaches the server; the URL goes out
            // unchanged.
            return chain.proceed(request.newBuilder().removeHeader(HEADER_SKIP_DEFAULT_PARAMS).build());
        }
        HttpUrl.Builder url = request.url().newBuilder();
        for (Map.Entry<String, String> parameter : requestUrlBuilder.getDefaultParameters().entrySet()) {
            // addQueryParameter appends and never replaces, so a name the URL already has is sent
            // twice: ?a=1 plus a default a=2 becomes ?a=1&a=2.
            url.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return chain.proceed(request.newBuilder().url(url.build()).build());
    }
}

package com.raltalor.purple.android.commons.network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor that logs every unsuccessful response with its code and URL; the response
 * itself is passed on unchanged.
 */
public class ResponseInterceptor implements Interceptor {

    private static final Logger LOG = LoggerFactory.getLogger(ResponseInterceptor.class);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (!response.isSuccessful()) {
            // This logs the method, URL, code and message, e.g. "GET <url> -> 404 Not Found". The
            // body is not read, so the caller still gets it whole.
            LOG.warn("{} {} -> {} {}", chain.request().method(), chain.request().url(), response.code(), response.message());
        }
        return response;
    }
}

package com.raltalor.xar

import com.google.common.io.ByteStreams
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * A xar archive on an HTTP server, read with range requests (a server that ignores the range and
 * sends the whole archive is read too).
 */
class HttpXarSource(private val url: String, private val httpClient: OkHttpClient) : XarSource() {

    /**
     * The Range end is inclusive: offset 100 and length 10 ask for bytes=100-109.
     */
    override fun read(offset: Long, length: Long): InputStream {
        val request = Request.Builder()
            .url(url)
            .header("Range", "bytes=$offset-${offset + length - 1}")
            .build()
        val response = httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw HttpException(response)
        }
        val body = response.body!!.byteStream()
        // Any success other than 206 is taken as the whole archive, so the bytes before offset are
        // skipped.
        if (response.code != HttpURLConnection.HTTP_PARTIAL) {
            ByteStreams.skipFully(body, offset)
        }
        return ByteStreams.limit(body, length)
    }

    override fun toString(): String = "HttpXarSource($url)"
}

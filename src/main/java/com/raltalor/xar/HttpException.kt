package com.raltalor.xar

import java.io.IOException

/**
 * An HTTP read of a xar archive (or of a package file) that the server answered with an error
 * status; [response] holds that status.
 */
class HttpException(val response: Status) : IOException("HTTP ${response.code()} ${response.message()}") {

    /**
     * Keeps only code and message, so the exception holds no reference to the response or its
     * body.
     */
    constructor(response: okhttp3.Response) : this(Status(response.code, response.message))

    /** Status code and message of the failed answer. */
    class Status(private val code: Int, private val message: String) {
        fun code(): Int = code
        fun message(): String = message
    }
}

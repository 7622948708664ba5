package com.raltalor.purple.android.app.purple.web

/** A failed bridge call as the page sees it: the promise is rejected with [code] and the message. */
class JavascriptApiException(
    val code: String,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)

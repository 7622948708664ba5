package com.raltalor.purple.android.app.purple.web

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONObject

/**
 * Turns a failure into the error a bridge rejects a page's promise with: the code of a
 * [JavascriptApiException], INVALID_PARAMS for an invalid argument and UNKNOWN for any other,
 * with the failure's message; and reads the JSON that web and reader pages hand to the app.
 */
object ErrorMapper {

    /**
     * IllegalArgumentException is also what the bookmark models' require helpers throw.
     */
    @JvmStatic
    fun fromThrowable(error: Throwable): JavascriptApiException = when (error) {
        is JavascriptApiException -> error
        is IllegalArgumentException -> JavascriptApiException("INVALID_PARAMS", error.message, error)
        else -> JavascriptApiException("UNKNOWN", error.message, error)
    }

    /** The error as the page reads it: `{code, message}`. */
    @JvmStatic
    fun toJson(error: JavascriptApiException): String =
        JSONObject().put("code", error.code).put("message", error.message ?: JSONObject.NULL).toString()

    /**
     * Default settings, so null fields are left out of the JSON.
     */
    @JvmStatic
    fun createGson(): Gson = GsonBuilder().create()
}
